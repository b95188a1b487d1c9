/*
 * Reads the stored result text of a requested exam for its callers.
 */
package br.gov.bradebex.esus.pec.business.impl.user.exameresultado;

import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ExameResultadoService {

	/** The recorded result of an exam that has a specific result detail; its callers check the detail. */
	public String getResultadoEspecifico(ExameRequisitado exame) {
		// trimToNull turns " positivo " into "positivo" and turns a blank or null result into
		// null; a null exam throws NullPointerException.
		return StringUtils.trimToNull(exame.getResultado());
	}
}
