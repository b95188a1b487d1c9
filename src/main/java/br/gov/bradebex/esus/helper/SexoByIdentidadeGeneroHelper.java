/*
 * Works out which sex id a form carries from the citizen's recorded sex and gender identity.
 */
package br.gov.bradebex.esus.helper;

import br.ufsc.bridge.pec.model.enums.IdentidadeGeneroDbEnum;
import br.ufsc.bridge.pec.model.enums.Sexo;

public final class SexoByIdentidadeGeneroHelper {

	private SexoByIdentidadeGeneroHelper() {
	}

	/**
	 * The sex id a form carries: a trans man is sent as male, a trans woman or travesti as female,
	 * everyone else by the recorded sex (null when none).
	 */
	public static Long getSexoId(Sexo sexo, IdentidadeGeneroDbEnum identidadeGenero) {
		// Gender identity is checked before sex, so a trans man recorded as female still gives the
		// male id. A null identity goes on to the recorded sex.
		if (identidadeGenero == IdentidadeGeneroDbEnum.HOMEM_TRANSEXUAL) {
			return Sexo.MASCULINO.getId();
		}
		if (identidadeGenero == IdentidadeGeneroDbEnum.MULHER_TRANSEXUAL || identidadeGenero == IdentidadeGeneroDbEnum.TRAVESTI) {
			return Sexo.FEMININO.getId();
		}
		return sexo != null ? sexo.getId() : null;
	}
}
