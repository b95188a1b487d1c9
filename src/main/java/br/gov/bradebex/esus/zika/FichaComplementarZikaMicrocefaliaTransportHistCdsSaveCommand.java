/*
 * Turns a Zika and microcephaly complementary form transport into one history header record and
 * persists it through the injected DAO. The data origin id is resolved first and drives the rest
 * of the method: non-PEC records with neither CPF nor CNS are dropped, then the header is filled,
 * the attendance type is chosen by origin, and the shift is kept only when valid.
 */
package br.gov.bradebex.esus.zika;

import br.gov.bradebex.esus.HistoricoCdsSaveCommandUtils;
import br.gov.bradebex.esus.annotation.SavesHistCds;
import br.gov.bradebex.esus.cds.common.api.enums.common.validationenums.common.CdsTurnoValidationGroup;
import br.gov.bradebex.esus.cds.transport.dto.complementarzikamicrocefalia.FichaComplementarZikaMicrocefaliaTransport;
import br.gov.bradebex.esus.command.save.SaveCommandHistoricoCds;
import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.ufsc.bridge.pec.data.DAO;

import org.apache.commons.lang3.StringUtils;

@SavesHistCds(FichaComplementarZikaMicrocefaliaTransport.class)
public class FichaComplementarZikaMicrocefaliaTransportHistCdsSaveCommand implements
		SaveCommandHistoricoCds<FichaComplementarZikaMicrocefaliaTransport> {

	/**
	 * Set once by the constructor and used only to persist the finished header.
	 */
	private final DAO dao;

	@Override
	public void save(final FichaComplementarZikaMicrocefaliaTransport form, final Long idTipoOrigemDadoTransp,
			final ProcessamentoHistoricoContext context) {

		final Long origemId = HistoricoCdsSaveCommandUtils.getOrigemDadosId(form.getTpCdsOrigem(),
				idTipoOrigemDadoTransp);

		final boolean cnsBlank = StringUtils.isBlank(form.getCnsCidadao());
		final boolean cpfBlank = StringUtils.isBlank(form.getCpfCidadao());
		
		// Records without citizen identification are only kept when they come from the PEC
		final boolean isPec = OrigemDadosEnum.PEC.getId().equals(origemId);
		if (cpfBlank && cnsBlank && !isPec) {
			return;
		}

		final HistoricoCabecalho entity = HistoricoCdsSaveCommandUtils
				.getUnicaLotacaoHeaderData(form.getHeaderTransport(), isPec, context.getEstagiario());

		entity.setCoOrigemAtendimento(origemId);

		final Long tipoAtendimentoId;

		// PEC records get the professional attendance type id; every other origin gets the
		// transport data type id of the Zika form.
		if (isPec) {
			tipoAtendimentoId = TipoAtendimentoProfissionalEnum.ZIKA.getId();
		} else {
			tipoAtendimentoId = TipoDadoTranspEnum.CDS_FICHA_ZIKA.getId();
		}

		entity.setCoTipoAtendimento(tipoAtendimentoId);
		entity.setCoTipoApresentacao(HistoricoTipoAtendimentoOrigemEnum.FICHA_ZIKA);
		// CPF wins when both are filled; with CPF blank and CNS filled, the CNS is stored. A PEC
		// record with both blank still stores the CNS value, blank or null.
		entity.setNuCpfCnsCidadao(!cpfBlank ? form.getCpfCidadao() : form.getCnsCidadao());
		entity.setCoUnicoRegistro(form.getUuidFicha());
		
		// Only shifts accepted by the current validation group are stored
		if ( form.getTurno() != null && CdsTurnoValidationGroup.LATEST.getValues().contains( form.getTurno() ) ) {
			entity.setCoTurno( form.getTurno() );
		}
		
		// Reached only when the early return above was skipped, so dropped records never reach the
		// DAO.
		dao.persist(entity);
	}

	public FichaComplementarZikaMicrocefaliaTransportHistCdsSaveCommand(final DAO dao) {
		this.dao = dao;
	}

}
