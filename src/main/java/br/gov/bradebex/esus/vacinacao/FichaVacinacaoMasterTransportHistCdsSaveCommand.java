/*
 * Turns a vaccination form into history header rows, one per child record that passes the CPF/CNS
 * filters. The origin, the attendance type and how the header is built all depend on whether the
 * resolved origin is PEC. Each persisted HistoricoCabecalho carries the form's uuid as its unique
 * record code.
 */
package br.gov.bradebex.esus.vacinacao;

import br.gov.bradebex.esus.HistoricoCdsSaveCommandUtils;
import br.gov.bradebex.esus.annotation.SavesHistCds;
import br.gov.bradebex.esus.cds.common.api.enums.common.validationenums.common.CdsTurnoValidationGroup;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoMasterTransport;
import br.gov.bradebex.esus.command.save.DuplicateCpfCnsValidator;
import br.gov.bradebex.esus.command.save.SaveCommandHistoricoCds;
import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.ufsc.bridge.pec.data.DAO;

import org.apache.commons.lang3.StringUtils;

@SavesHistCds(FichaVacinacaoMasterTransport.class)
public class FichaVacinacaoMasterTransportHistCdsSaveCommand implements SaveCommandHistoricoCds<FichaVacinacaoMasterTransport>{
	
	private final DAO dao;
	
	
	@Override
	public void save(FichaVacinacaoMasterTransport form, Long idTipoOrigemDadoTransp, ProcessamentoHistoricoContext context) {
		// A null form or a null child list saves nothing.
		if(form == null || form.getVacinacoes() == null) {
			return;
		}
		// One validator per call, so duplicate detection covers only the children of this form.
		DuplicateCpfCnsValidator cpfCnsValidator = new DuplicateCpfCnsValidator();
		for(FichaVacinacaoChildTransport vacinacao : form.getVacinacoes()) 
		{
			// Depends only on form-level values, so it comes out the same for every child.
			Long origemId = HistoricoCdsSaveCommandUtils.getOrigemDadosId(form.getTpCdsOrigem(), idTipoOrigemDadoTransp); 
			boolean isSaveOnTransportModule = OrigemDadosEnum.PEC.getId().equals(origemId);
			boolean cnsIsBlank = StringUtils.isBlank(vacinacao.getCnsCidadao());
			boolean cpfIsBlank = StringUtils.isBlank(vacinacao.getCpfCidadao());
			
			if(cpfCnsValidator.isDuplicateCpfCns(vacinacao.getCpfCidadao(), vacinacao.getCnsCidadao())) {
				continue;
			}
			// Children with neither CPF nor CNS are skipped unless the origin is PEC, where they
			// are still saved.
			if(cpfIsBlank && cnsIsBlank && !isSaveOnTransportModule) {
				continue;
			}
			
			// A PEC origin uses the professional attendance type VACINACAO; any other origin uses
			// the CDS vaccination form transport type.
			Long tipoAtendimentoId = (isSaveOnTransportModule) ? TipoAtendimentoProfissionalEnum.VACINACAO.getId() :
				TipoDadoTranspEnum.CDS_FICHA_VACINACAO.getId(); 
				
			HistoricoCabecalho entity = HistoricoCdsSaveCommandUtils.getUnicaLotacaoHeaderData(form.getHeaderTransport(), isSaveOnTransportModule, context.getEstagiario());
			entity.setCoOrigemAtendimento(origemId);
			entity.setCoTipoAtendimento(tipoAtendimentoId);
			entity.setCoTipoApresentacao(HistoricoTipoAtendimentoOrigemEnum.VACINACAO);
			
			// CPF is preferred; when it is blank the CNS is stored, which for a PEC child with
			// both identifiers blank is itself blank.
			entity.setNuCpfCnsCidadao(!cpfIsBlank ? vacinacao.getCpfCidadao() : vacinacao.getCnsCidadao());
			entity.setCoUnicoRegistro(form.getUuidFicha());
			
			// Turno is copied only when it is one of the LATEST allowed values; otherwise coTurno
			// is not set here.
			if(vacinacao.getTurno() != null && CdsTurnoValidationGroup.LATEST.getValues().contains(vacinacao.getTurno())) {
				entity.setCoTurno(vacinacao.getTurno());
			}
			
			dao.persist(entity);
		}
	}

	public FichaVacinacaoMasterTransportHistCdsSaveCommand(final DAO dao) {
		this.dao = dao;
	}
}
