/*
 * Builds the procedure-form transport for one professional attendance, with its origin marked as
 * PEC. getProcedimentos fills a master transport with the header, the form UUID and the origin,
 * then sets master counters from the attendance's procedure codes. It then adds exactly one child
 * entry with the citizen's data, the shift, the location and the procedure codes split into two
 * lists. The only shared state is the converter given to the constructor, which supplies the
 * header.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v200;

import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum;
import br.gov.bradebex.esus.cds.v2000.transport.dto.procedimento.V2000FichaProcedimentoChildTransport;
import br.gov.bradebex.esus.cds.v2000.transport.dto.procedimento.V2000FichaProcedimentoMasterTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;

import com.obdelix.seriet10.common.business.exceptions.T10Exception;

import java.util.ArrayList;
import java.util.List;

public class V200EsusPecFichaProcedimento {

	/**
	 * Set once by the constructor and used only to obtain the header for the master transport.
	 */
	private V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible;

	/**
	 * Always returns a master with one child; when cidadao is null the child lacks card number,
	 * sex and birth date but the other fields are still filled.
	 */
	public V2000FichaProcedimentoMasterTransport getProcedimentos(final AtendimentoProfissional atendimentoProfissional, final Cidadao cidadao) throws T10Exception{
		final V2000FichaProcedimentoMasterTransport transport = new V2000FichaProcedimentoMasterTransport();
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		
		List<V2000FichaProcedimentoChildTransport> childList;
		
		transport.setHeaderTransport(this.pecAtendimentoConvertible.getUnicaLotacaoHeaderTransport(atendimentoProfissional));
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		
		// marcar os procedimentos consolidados de acordo com os procedimentos realizados
		this.marqueProcedimentosConsolidados(transport, atendimentoProfissional);
		
		childList = new ArrayList<V2000FichaProcedimentoChildTransport>();
		final V2000FichaProcedimentoChildTransport aba = new V2000FichaProcedimentoChildTransport();
		if (cidadao != null){
			aba.setNumCartaoSus(cidadao.getCns());
			aba.setSexo(cidadao.getSexo().getId());
			aba.setDtNascimento(cidadao.getDataNascimento());
		}
		
		// The shift is derived from the attendance start time; when no shift matches that hour,
		// the child's turno stays unset.
		final CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		if(turno != null){
			aba.setTurno(turno.getId());
		}
		aba.setLocalAtendimento(1L);
		
		// Only attendances whose type id equals the initial listening type get the flag; any other
		// type leaves it unset.
		if(atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())){
			aba.setStatusEscutaInicialOrientacao(true);
		}
		
		// Reads the same procedure list that already set the master counters, this time to fill
		// the child's code lists.
		this.setProcedimentosCdsProcedimentos(aba, transport, atendimentoProfissional.getProcedimentos());	
		childList.add(aba);
		transport.setAtendProcedimentos(childList);
		
		return transport;
	}
	
	/**
	 * Each matching code writes 1 rather than adding to a count, so a repeated code still gives 1,
	 * and codes outside the listed ones leave every counter unset. For example, "ABPG038" followed
	 * by "0101040024" ends with both height and weight at 1, because the last branch sets both.
	 */
	private void marqueProcedimentosConsolidados(final V2000FichaProcedimentoMasterTransport transport, final AtendimentoProfissional atendimentoProfissional){
		final List<AtendimentoProcedimento> procs = atendimentoProfissional.getProcedimentos();
		for (AtendimentoProcedimento atendimentoProcedimento : procs) {
			if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("0301100039") || 
					atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG033")){
				transport.setNumTotalAfericaoPa(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG034")){
				transport.setNumTotalAfericaoTemperatura(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("0201020041") 
					|| atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG036")){
				transport.setNumTotalColetaMaterialParaExameLaboratorial(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG035")){
				transport.setNumTotalCurativoSimples(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("0214010015")
					|| atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG037")){
				transport.setNumTotalGlicemiaCapilar(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG038")){
				transport.setNumTotalMedicaoAltura(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("ABPG039")){
				transport.setNumTotalMedicaoPeso(1L);
			}else if(atendimentoProcedimento.getProcedimento().getCodigoMS().equals("0101040024")){
				transport.setNumTotalMedicaoAltura(1L);
				transport.setNumTotalMedicaoPeso(1L);
			}
		}
	}
	
	/**
	 * Splits the codes in list order: a code found by ProcedimentoDbEnum goes to procedimentos,
	 * and any other code goes to outrosSiaProcedimentos. Duplicates are kept, and an empty list
	 * yields two empty lists.
	 */
	private void setProcedimentosCdsProcedimentos(final V2000FichaProcedimentoChildTransport aba, final V2000FichaProcedimentoMasterTransport transport, final List<AtendimentoProcedimento> procedimentos){
		final List<String> procsDab = new ArrayList<String>();
		final List<String> outrosProc = new ArrayList<String>();
		Procedimento procedimento = null;
		
		for (final AtendimentoProcedimento proc : procedimentos) {
			procedimento = proc.getProcedimento();
			if(ProcedimentoDbEnum.getProcedimentoByCodigoInProcedimentos(procedimento.getCodigoMS()) != null){
				procsDab.add(procedimento.getCodigoMS());
			} else {
				outrosProc.add(procedimento.getCodigoMS());
			}
		}
		aba.setProcedimentos(procsDab);
		aba.setOutrosSiaProcedimentos(outrosProc);
	}
	
	
	/**
	 * The converter must be non-null, because getProcedimentos dereferences it to build the
	 * header.
	 */
	public V200EsusPecFichaProcedimento(final V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible) {
		this.pecAtendimentoConvertible = pecAtendimentoConvertible;
	}

}
