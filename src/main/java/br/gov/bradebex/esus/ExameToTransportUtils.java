/*
 * Static helper that delegates to the ExameResultadoService it is given, so it holds no state; the
 * private constructor blocks instantiation.
 */
package br.gov.bradebex.esus;

import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.gov.bradebex.esus.pec.business.impl.user.exameresultado.ExameResultadoService;

public final class ExameToTransportUtils {

	private ExameToTransportUtils() {
	}

	/** The specific result recorded for the exam, as the form carries it. */
	public static String extractExameResultadoEspecifico(ExameRequisitado exame, ExameResultadoService exameResultadoService) {
		return exameResultadoService.getResultadoEspecifico(exame);
	}
}
