/*
 * Turns a home-visit form into history header rows, one per visit child that has a CPF or CNS and
 * is not flagged as a duplicate by this call's validator. Unlike vaccination, the origin always
 * comes from OrigemDadosEnum.getOrigemExternoByTpCdsOrigem, and the header is always built with
 * the PEC flag false. All rows from one form share the form's uuid as their unique record code.
 */
package br.gov.bradebex.esus.visitadomiciliar;

import br.gov.bradebex.esus.HistoricoCdsSaveCommandUtils;
import br.gov.bradebex.esus.annotation.SavesHistCds;
import br.gov.bradebex.esus.cds.common.api.enums.common.validationenums.common.CdsTurnoValidationGroup;
import br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar.FichaVisitaDomiciliarChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar.FichaVisitaDomiciliarMasterTransport;
import br.gov.bradebex.esus.command.save.DuplicateCpfCnsValidator;
import br.gov.bradebex.esus.command.save.SaveCommandHistoricoCds;
import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.ufsc.bridge.pec.data.DAO;

import org.apache.commons.lang3.StringUtils;

@SavesHistCds(FichaVisitaDomiciliarMasterTransport.class)
public class FichaVisitaDomiciliarMasterTransportHistCdsSaveCommand implements SaveCommandHistoricoCds<FichaVisitaDomiciliarMasterTransport>{
	
	private final DAO dao;
	
	
	@Override
	public void save(FichaVisitaDomiciliarMasterTransport form, Long idTipoOrigemDadoTransp, ProcessamentoHistoricoContext context) {
		// A null form or a null visit list saves nothing.
		if(form == null || form.getVisitasDomiciliares() == null) {
			return;
		}
		DuplicateCpfCnsValidator cpfCnsValidator = new DuplicateCpfCnsValidator();
		for(FichaVisitaDomiciliarChildTransport visita : form.getVisitasDomiciliares()) 
		{
			// True when at least one of the two identifiers is non-blank.
			boolean cpfCnsFilled = !StringUtils.isBlank(visita.getCnsCidadao()) || !StringUtils.isBlank(visita.getCpfCidadao());
			// The duplicate check runs first, so the validator sees every child, including those
			// then skipped for having no identifier.
			if(cpfCnsValidator.isDuplicateCpfCns(visita.getCpfCidadao(), visita.getCnsCidadao()) || !cpfCnsFilled) {
				continue;
			}
			HistoricoCabecalho entity = HistoricoCdsSaveCommandUtils.getUnicaLotacaoHeaderData(form.getHeaderTransport(), false, context.getEstagiario());
			
			entity.setCoUnicoRegistro(form.getUuidFicha());
			// Every visit header gets the CDS home-visit transport type; there is no PEC branch
			// here.
			entity.setCoTipoAtendimento(TipoDadoTranspEnum.CDS_FICHA_VISITA_DOMICILIAR.getId());
			entity.setCoTipoApresentacao(HistoricoTipoAtendimentoOrigemEnum.VISITA_DOMICILIAR);
			entity.setCoOrigemAtendimento(OrigemDadosEnum.getOrigemExternoByTpCdsOrigem(form.getTpCdsOrigem()));
			// CPF wins over CNS; the filter above guarantees that at least one of them is
			// non-blank.
			entity.setNuCpfCnsCidadao(StringUtils.isNotBlank(visita.getCpfCidadao()) ? visita.getCpfCidadao() : visita.getCnsCidadao());
			
			// Turno is copied only when it is in the LATEST allowed set.
			if(visita.getTurno() != null && CdsTurnoValidationGroup.LATEST.getValues().contains(visita.getTurno())) {
				entity.setCoTurno(visita.getTurno());
			}
			// getDesfecho's value is stored as the subtype with no check, unlike turno.
			entity.setCoSubtipoAtendimento(visita.getDesfecho());
			
			dao.persist(entity);
			
		}
	}

	public FichaVisitaDomiciliarMasterTransportHistCdsSaveCommand(final DAO dao) {
		this.dao = dao;
	}
}
