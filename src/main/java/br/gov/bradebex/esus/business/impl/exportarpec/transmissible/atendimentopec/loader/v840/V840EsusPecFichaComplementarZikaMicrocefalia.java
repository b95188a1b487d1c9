/*
 * Fills a FichaComplementarZikaMicrocefaliaTransport from a professional attendance. It takes the
 * caller's header, the attendance's uuid, PEC as CDS origin, the shift derived from the start
 * time, the citizen's identifiers and exam results read through ResultadosExameTransportLoader.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ResultadosExameTransportLoader;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.complementarzikamicrocefalia.FichaComplementarZikaMicrocefaliaTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.pec.business.impl.user.exameresultado.ExameResultadoService;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;

/**
 * Builds the zika/microcephaly complementary form of an attendance: the citizen and the exams whose
 * specific result was recorded in it.
 */
public class V840EsusPecFichaComplementarZikaMicrocefalia {

	private final ResultadosExameTransportLoader resultadosExameTransportLoader;

	public V840EsusPecFichaComplementarZikaMicrocefalia(DAO dao) {
		// The loader and its ExameResultadoService are built here with the given DAO rather than
		// injected, one pair for each instance of this class.
		this.resultadosExameTransportLoader = new ResultadosExameTransportLoader(dao, new ExameResultadoService());
	}

	/** Without a citizen, CNS, CPF, birth date and sex stay unset. */
	public FichaComplementarZikaMicrocefaliaTransport getFichaComplementarZikaMicrocefalia(AtendimentoProfissional atendimentoProfissional,
			Cidadao cidadao, UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport) {
		FichaComplementarZikaMicrocefaliaTransport transport = new FichaComplementarZikaMicrocefaliaTransport();
		// The header is used as given, so the caller builds it, unlike the food-intake builder,
		// which produces its own.
		transport.setHeaderTransport(unicaLotacaoHeaderTransport);
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		// A null start time gives no shift and leaves turno unset; any non-null time gives one of
		// the three shifts.
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		if (turno != null) {
			transport.setTurno(turno.getId());
		}
		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			transport.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			// Sex is derived from both the registered sex and the gender identity through the
			// helper.
			transport.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
		}
		// Exams are looked up by this attendance's id and its record id, so getAtendimento must
		// not be null.
		transport.setResultadosExames(resultadosExameTransportLoader.getResultadosExameTransport(atendimentoProfissional.getId(),
				atendimentoProfissional.getAtendimento().getProntuarioId()));
		return transport;
	}
}
