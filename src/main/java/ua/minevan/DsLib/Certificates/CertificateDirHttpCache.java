/*
 * A cache whose trusted and general stores are the two named directories, with CRL and OCSP
 * traffic going over HTTP.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.Transport.HttpTransport;

public class CertificateDirHttpCache extends CertificateConstructedCache {

	public CertificateDirHttpCache(String trusted, String general) {
		super(new CertstoreDir(trusted), new CertstoreDir(general), new HttpTransport());
	}
}
