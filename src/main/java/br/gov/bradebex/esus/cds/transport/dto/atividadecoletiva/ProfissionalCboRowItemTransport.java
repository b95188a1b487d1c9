/*
 * Pairs cnsProfissional with codigoCbo2002 for one row. V850FichaAtividadeColetivaTransport keeps
 * a list of these rows in profissionais.
 */
package br.gov.bradebex.esus.cds.transport.dto.atividadecoletiva;

import br.ufsc.bridge.metafy.Metafy;

import lombok.Getter;
import lombok.Setter;

/**
 * A professional taking part in a group activity.
 */
@Getter
@Setter
@Metafy
public class ProfissionalCboRowItemTransport {

	private String cnsProfissional;
	private String codigoCbo2002;
}
