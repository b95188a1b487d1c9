/*
 * Acts as the history save command for EsusPecAtendimentoTransport. It splits the attendance into
 * its embedded forms and sends each one to ProcessamentoHistoricoCdsService.processTransport with
 * the same origin, professional attendance type and context.
 */
package br.gov.bradebex.esus.atendimento;

import br.gov.bradebex.esus.annotation.SavesHistCds;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.command.save.SaveCommandHistoricoCds;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;
import br.gov.bradebex.esus.processamento.ProcessamentoHistoricoCdsService;

import java.util.Arrays;

/**
 * Hands each form of a PEC attendance that has a history save command to that command, with the
 * attendance's professional attendance type and the context of its intern.
 */
@SavesHistCds(EsusPecAtendimentoTransport.class)
public class EsusPecAtendimentoTransportHistCdsSaveCommand implements SaveCommandHistoricoCds<EsusPecAtendimentoTransport> {

	private final ProcessamentoHistoricoCdsService processamentoService;

	@Override
	public void save(EsusPecAtendimentoTransport transport, Long idTipoOrigemDadoTransp, ProcessamentoHistoricoContext context) {
		// Forms go in a fixed order: eligibility, then vaccination, then zika/microcephaly.
		// Arrays.asList accepts null entries, which the check below skips, so an attendance with
		// none of these forms does nothing.
		for (Object form : Arrays.asList(transport.getFichaAvaliacaoElegibilidade(), transport.getFichaVacinacao(),
				transport.getFichaComplementarZikaMicrocefalia())) {
			if (form != null) {
				processamentoService.processTransport(form, idTipoOrigemDadoTransp, transport.getTipoAtendProfId(), context);
			}
		}
	}

	public EsusPecAtendimentoTransportHistCdsSaveCommand(final ProcessamentoHistoricoCdsService processamentoService) {
		this.processamentoService = processamentoService;
	}
}
