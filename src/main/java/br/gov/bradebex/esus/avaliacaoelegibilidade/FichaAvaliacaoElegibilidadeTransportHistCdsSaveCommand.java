/*
 * Writes one history header row for an eligibility-assessment record, or writes nothing. save
 * resolves the data origin and skips records that carry neither CPF nor CNS unless the origin is
 * AD. It then builds the header from the transport's header through HistoricoCdsSaveCommandUtils,
 * fills in origin, attendance type, presentation type, citizen identifier, record UUID and shift,
 * and persists the header through the DAO. Only the DAO is stored, so the command holds no state
 * between calls.
 */
package br.gov.bradebex.esus.avaliacaoelegibilidade;

import br.gov.bradebex.esus.HistoricoCdsSaveCommandUtils;
import br.gov.bradebex.esus.annotation.SavesHistCds;
import br.gov.bradebex.esus.cds.common.api.enums.common.validationenums.common.CdsTurnoValidationGroup;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.command.save.SaveCommandHistoricoCds;
import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.ufsc.bridge.pec.data.DAO;

import org.apache.commons.lang3.StringUtils;

@SavesHistCds(FichaAvaliacaoElegibilidadeTransport.class)
public class FichaAvaliacaoElegibilidadeTransportHistCdsSaveCommand implements SaveCommandHistoricoCds<FichaAvaliacaoElegibilidadeTransport> {
    
    private final DAO dao;
    
    @Override
    public void save( final FichaAvaliacaoElegibilidadeTransport form,
                      final Long idTipoOrigemDadoTransp,
                      final ProcessamentoHistoricoContext context )
    {
        // The third argument is passed as true. The resulting id decides both the skip rule below
        // and which attendance type id is stored.
        final Long origemId = HistoricoCdsSaveCommandUtils.getOrigemDadosId(form.getTpCdsOrigem(), idTipoOrigemDadoTransp, true);

        final boolean cnsBlank = StringUtils.isBlank(form.getCnsCidadao());
        final boolean cpfBlank = StringUtils.isBlank(form.getCpfCidadao());
        final boolean isAd = OrigemDadosEnum.AD.getId().equals(origemId);

        // Example: with CPF and CNS both blank and a non-AD origin, save returns without
        // persisting. With the same blanks and the AD origin, it still proceeds.
        if (cpfBlank && cnsBlank && !isAd) {
            return; // Não persistir histórico de registros sem algum identificador de Cidadao e que não são da AD.
        }

        // AD records take their type id from TipoAtendimentoProfissionalEnum, and every other
        // origin takes it from TipoDadoTranspEnum, so ids from both enums end up in the same
        // field.
        final Long tipoAtendimentoId = isAd
            ? TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId()
            : TipoDadoTranspEnum.CDS_FICHA_AVALIACAO_ELEGIBILIDADE.getId();
            
        // isAd and context.getEstagiario() shape the header built by the helper. The rest of save
        // only overwrites the fields set below.
        final HistoricoCabecalho entity = HistoricoCdsSaveCommandUtils.getVariasLotacoesHeaderData(form.getHeaderTransport(), isAd, context.getEstagiario());
        
        entity.setCoOrigemAtendimento(origemId);
        entity.setCoTipoAtendimento(tipoAtendimentoId);
        entity.setCoTipoApresentacao(HistoricoTipoAtendimentoOrigemEnum.AVALIACAO_ELEGIBILIDADE);
        // CPF is preferred over CNS: with CPF blank and CNS set, the CNS is stored. In the AD case
        // with both blank, the blank CNS value is stored as it is.
        entity.setNuCpfCnsCidadao(!cpfBlank ? form.getCpfCidadao() : form.getCnsCidadao());
        entity.setCoUnicoRegistro(form.getUuidFicha());

        // A shift that is null or not in CdsTurnoValidationGroup.LATEST is not copied, so the
        // field keeps whatever the header helper set.
        if(form.getTurno() != null && CdsTurnoValidationGroup.LATEST.getValues().contains(form.getTurno()))
            entity.setCoTurno(form.getTurno());
        
        dao.persist(entity);
    }

    public FichaAvaliacaoElegibilidadeTransportHistCdsSaveCommand(final DAO dao)
    {
        this.dao = dao;
    }
}
