/*
 * Answers two prefix checks on an occupation code string; neither method ever returns null.
 */
package br.gov.bradebex.esus.pec.business.impl.user.services;

import org.springframework.stereotype.Service;

/**
 * Rules on CBO 2002 codes: the dentists are family 2232, higher-education occupations are those of
 * major group 2 (sciences and arts professionals).
 */
@Service
public class CboServiceImpl {

	public Boolean verificarCboMedicoOdontologico(String cbo2002) {
		// For example, 223208 gives true, while 225125 and null give false.
		return cbo2002 != null && cbo2002.startsWith("2232");
	}

	public Boolean verificarCboEnsinoSuperior(String cbo2002) {
		// For example, 225125 gives true, while 3222 and null give false.
		return cbo2002 != null && cbo2002.startsWith("2");
	}
}
