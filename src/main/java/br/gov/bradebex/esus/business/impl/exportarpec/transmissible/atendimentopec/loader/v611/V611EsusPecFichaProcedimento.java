/*
 * Builds the procedure record sent for one professional attendance: it copies the citizen's
 * identity, the shift, the place, the start and end times, optional measurements and a list of
 * procedure codes into a single child entry. The child entry is wrapped in a master transport that
 * carries the header and the attendance UUID. The procedure codes come either from the caller or
 * from getProcedimentosCdsProcedimentos. That method reads the attendance's own procedures and
 * then the matching evolution plan through the DAO.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v611;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.MedicoesTransportUtils;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.v630.dto.procedimento.V630FichaProcedimentoChildTransport;
import br.gov.bradebex.esus.cds.v630.dto.procedimento.V630FichaProcedimentoMasterTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.EvolucaoPlano;
import br.gov.bradebex.esus.model.res.EvolucaoPlanoCiap;
import br.gov.bradebex.esus.model.res.Medicao;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({"unused"})
public class V611EsusPecFichaProcedimento {

    private final DAO dao;
    private final RndsTransportService rndsTransportService;

    // Derives the procedure codes from the attendance itself, then delegates to the full overload.
    public V630FichaProcedimentoMasterTransport getProcedimentos(AtendimentoProfissional atendimentoProfissional, Cidadao cidadao, UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport, Boolean setMedicoes) {
        return getProcedimentos(atendimentoProfissional, cidadao, getProcedimentosCdsProcedimentos(atendimentoProfissional), unicaLotacaoHeaderTransport, setMedicoes);
    }
    
    // The attendance must have an attendance with a place and a professional attendance type,
    // because both are dereferenced without null checks. Because setMedicoes is a Boolean, a null
    // value would fail when unboxed in the if below.
    public V630FichaProcedimentoMasterTransport getProcedimentos(AtendimentoProfissional atendimentoProfissional, Cidadao cidadao, List<String> procedimentos, UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport, Boolean setMedicoes) {
        V630FichaProcedimentoMasterTransport transport = new V630FichaProcedimentoMasterTransport();
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
        transport.setHeaderTransport(unicaLotacaoHeaderTransport);
        transport.setUuidFicha(atendimentoProfissional.getUuid());
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
        List<V630FichaProcedimentoChildTransport> childList = new ArrayList<>();
        V630FichaProcedimentoChildTransport aba = new V630FichaProcedimentoChildTransport();
        // With a null citizen, the CNS, CPF, sex and birth date are simply left unset on the child
        // entry.
        if (cidadao != null) {
            aba.setCnsCidadao(cidadao.getCns());
            aba.setCpfCidadao(cidadao.getCpf());
            // The sex id is derived from both the recorded sex and the gender identity, not from
            // the sex field alone.
            aba.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            aba.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        }
        // The shift comes from the start time's hour. When no shift matches, the field stays unset
        // instead of failing.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            aba.setTurno(turno.getId());
        }
        aba.setLocalAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());
        // Ids are compared with equals, so only an initial-listening attendance sets this flag;
        // every other type leaves it at the transport's default.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
            aba.setStatusEscutaInicialOrientacao(true);
        }
        if (setMedicoes) {
            List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
            aba.setMedicoes(MedicoesTransportUtils.load(medicoes));
        }
        aba.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
        aba.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());
        aba.setProcedimentos(procedimentos);
        // The RNDS UUID is looked up by the attendance UUID under the individual-attendance record
        // type.
        aba.setUuidRnds(rndsTransportService.getUuidRndsBy(atendimentoProfissional.getUuid(), TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL));
        // The master always carries exactly one child entry.
        childList.add(aba);
        transport.setAtendProcedimentos(childList);
        return transport;
    }
    

    // Collects MS codes in order: first the attendance's administrative procedures, then the plan
    // CIAP entries that carry a procedure. Duplicates are kept. For example, 2 administrative
    // procedures plus 3 CIAPs, one with no procedure, give 4 codes. With neither source present,
    // an empty list is returned.
    public List<String> getProcedimentosCdsProcedimentos(AtendimentoProfissional atendimentoProfissional) {
        List<String> procedimentos = new ArrayList<>();
        List<AtendimentoProcedimento> atendProcedsAdministrativosList = atendimentoProfissional.getProcedimentos();
        if (atendProcedsAdministrativosList != null && !atendProcedsAdministrativosList.isEmpty()) {
          for (AtendimentoProcedimento atendProcedAdministrativo : atendProcedsAdministrativosList) {
            procedimentos.add(atendProcedAdministrativo.getProcedimento().getCodigoMS());
          }
        }
        // The evolution plan is fetched with the attendance's own id as its key. A missing plan
        // just adds no codes.
        EvolucaoPlano plano = dao.find(EvolucaoPlano.class, atendimentoProfissional.getId());
        if (plano != null) {
            List<EvolucaoPlanoCiap> procedsCiapsClinicos = plano.getCiaps();
            if (procedsCiapsClinicos != null && !procedsCiapsClinicos.isEmpty()) {
                for (EvolucaoPlanoCiap registroPlano : procedsCiapsClinicos) {
                    // CIAP entries without a linked procedure are skipped rather than added as
                    // null codes.
                    if (registroPlano.getProcedimento() != null) {
                        procedimentos.add(registroPlano.getProcedimento().getCodigoMS());
                    }
                }
            }
        }
        return procedimentos;
    }
    
    // Both collaborators come in through the constructor and are kept in final fields.
    public V611EsusPecFichaProcedimento(final DAO dao,
                                        final RndsTransportService rndsTransportService) {
        this.dao = dao;
        this.rndsTransportService = rndsTransportService;
    }
}
