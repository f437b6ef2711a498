/*
 * The default validation policy. Every filter returns 0, CRL bypass is allowed, and timestamp time
 * extension and unhashed OCSP are refused. The accepted extension and policy OIDs are fixed
 * comma-separated lists, and no policy is obligatory.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.OcspResponse;

// / Классы реализуют политики филтрации проверяемой цепочки применительно к
// / актуальному кэшу и значений параметров поиска сертификатов
public class CertificateValidationPolicy {

	public int filterCert(Certificate cert, int status) {
		return 0;
	}

	public int filterCrl(CertRevocationList crl, int status) {
		return 0;
	}

	public int filterOcsp(OcspResponse rslt, int status) {
		return 0;
	}

	public boolean allowBypassCrl(Certificate c, int status) {
		return true;
	}

	public boolean allowTsTimeExtension() {
		return false;
	}

	public boolean allowUnhashedOcsp() {
		return false;
	}

	public String getSupportedExtension() {
		return "2.5.29.15, 2.5.29.19, 2.5.29.32, 2.5.29.37, 1.3.6.1.5.5.7.1.3";
	}

	public String getAcceptablePolicy() {
		return "0.4.0.1862.1.1, 0.4.0.1862.1.2, 0.4.0.1862.1.4, 1.3.6.1.5.5.7.11.1, 1.3.6.1.5.5.7.11.2";
	}

	public String getObligePolicy() {
		return null;
	}

	/**
	 * The same OCSP digest OID is returned for every certificate.
	 */
	public String getOcspDigsetOid(Certificate c) throws CertificateException {
		return "1.3.14.3.2.26";
	}

	public int getOcspTimeTolerance() {
		return 4200;
	}

	public String getDisplayName(int loc) {
		return "General policy";
	}
}
