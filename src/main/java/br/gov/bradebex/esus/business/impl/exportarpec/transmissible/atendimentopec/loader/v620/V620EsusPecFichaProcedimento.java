/*
 * Builds the procedure-record transport for one professional attendance. The four-argument
 * getProcedimentos gathers procedure codes through getProcedimentosCdsProcedimentos and passes
 * them to the five-argument overload. That overload wraps a single child record in a master
 * transport stamped with PEC origin, the lotação header and the attendance uuid. The child record
 * carries citizen data, shift, location, measurements, start and end times, the codes and an RNDS
 * uuid. The DAO and RndsTransportService come in through the constructor and are read by the
 * code-gathering and RNDS steps.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620;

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
public class V620EsusPecFichaProcedimento {

	private final DAO dao;
	private final RndsTransportService rndsService;
	
	/**
	 * Use this overload when the codes should come from the attendance itself; callers that
	 * already hold a code list call the other one directly.
	 */
	public V630FichaProcedimentoMasterTransport getProcedimentos(
			AtendimentoProfissional atendimentoProfissional, Cidadao cidadao,
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport, Boolean isAtendProcedimento) {
		
		return getProcedimentos(atendimentoProfissional, cidadao,
				getProcedimentosCdsProcedimentos(atendimentoProfissional), unicaLotacaoHeaderTransport, isAtendProcedimento);
	}
	
	/**
	 * The result always holds exactly one child record. isAtendProcedimento is unboxed below, so
	 * null throws. The attendance, its atendimento, local and tipo are dereferenced without
	 * checks.
	 */
	public V630FichaProcedimentoMasterTransport getProcedimentos(
			AtendimentoProfissional atendimentoProfissional, Cidadao cidadao, List<String> procedimentos,
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport, Boolean isAtendProcedimento) {
		
		V630FichaProcedimentoMasterTransport transport = new V630FichaProcedimentoMasterTransport();
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		transport.setHeaderTransport(unicaLotacaoHeaderTransport);
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

		List<V630FichaProcedimentoChildTransport> childList = new ArrayList<V630FichaProcedimentoChildTransport>();
		V630FichaProcedimentoChildTransport aba = new V630FichaProcedimentoChildTransport();

		// With no citizen, the CNS, CPF, sex and birth-date fields are simply left unset rather
		// than failing.
		if (cidadao != null) {
			aba.setCnsCidadao(cidadao.getCns());
			aba.setCpfCidadao(cidadao.getCpf());

			// The sex id depends on both the recorded sex and the gender identity, not on sex
			// alone.
			aba.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
			aba.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
		}
		// The shift is derived from the start time; when no shift matches, the turno field stays
		// unset.
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		if (turno != null) {
			aba.setTurno(turno.getId());
		}
		aba.setLocalAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());

		// The ids are compared with equals on the attendance's value, so a null type id would
		// throw here.
		if (atendimentoProfissional.getTipoAtendimentoProfissional().getId() 
				.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
			aba.setStatusEscutaInicialOrientacao(true);
		}

		// Measurements are attached only for procedure attendances; otherwise the field keeps its
		// default.
		if (isAtendProcedimento) {
			List<Medicao> medicoes = atendimentoProfissional.getMedicoes(); 
			aba.setMedicoes(MedicoesTransportUtils.load(medicoes));
		}

		aba.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
		aba.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());

		aba.setProcedimentos(procedimentos);
		// The RNDS uuid is looked up by the attendance uuid under the individual-attendance record
		// type.
		aba.setUuidRnds(rndsService.getUuidRndsBy(atendimentoProfissional.getUuid(), TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL));
		childList.add(aba);
		transport.setAtendProcedimentos(childList);

		return transport;
	}
	
	/**
	 * Administrative procedure codes come first, then plan CIAP codes. Duplicates are kept, and
	 * the list is empty when neither source has entries.
	 */
	public List<String> getProcedimentosCdsProcedimentos(AtendimentoProfissional atendimentoProfissional) {
		
		List<String> procedimentos = new ArrayList<>();
		List<AtendimentoProcedimento> atendProcedsAdministrativosList = atendimentoProfissional.getProcedimentos();
		
		if(atendProcedsAdministrativosList != null && !atendProcedsAdministrativosList.isEmpty()) {
			for (AtendimentoProcedimento atendProcedAdministrativo : atendProcedsAdministrativosList) {
				// Each administrative entry is assumed to have a procedure; a null one would throw
				// here.
				procedimentos.add(atendProcedAdministrativo.getProcedimento().getCodigoMS());
			}
		}
		
		// The plan is looked up with the attendance's own id as its key, so a missing plan just
		// adds no codes.
		EvolucaoPlano plano = dao.find(EvolucaoPlano.class, atendimentoProfissional.getId());
		
		if (plano != null) {
			List<EvolucaoPlanoCiap> procedsCiapsClinicos = plano.getCiaps(); 
			
			if(procedsCiapsClinicos != null && !procedsCiapsClinicos.isEmpty()) {
				for (EvolucaoPlanoCiap registroPlano : procedsCiapsClinicos) {
					// CIAP entries without a procedure are skipped, unlike administrative entries.
					if (registroPlano.getProcedimento() != null) {
						procedimentos.add(registroPlano.getProcedimento().getCodigoMS());
					}
				}
			}
		}
		
		return procedimentos;
	}
	
	public V620EsusPecFichaProcedimento(final DAO dao, 
			final RndsTransportService rndsService) {
		
		this.dao = dao;
		this.rndsService = rndsService;
	}
	
}
