/*
 * A Spring component that fills a FichaConsumoAlimentarTransport. It sets a header built from the
 * attendance, the uuid, PEC origin, the shift from the start time, the citizen identifiers, the
 * attendance place and the marker's answers. Its steps follow the zika form builder, except that
 * it produces the header itself and carries answers instead of exam results.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.consumoalimentar.FichaConsumoAlimentarTransport;
import br.gov.bradebex.esus.cds.transport.dto.consumoalimentar.RespostaConsumoAlimentarTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.MarcadorConsumoAlimentarResposta;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Builds the food-intake markers form of an attendance from its marker's answers.
 */
@Component
@RequiredArgsConstructor
public class V840EsusPecFichaConsumoAlimentar {

	/**
	 * Injected through the Lombok-generated constructor; it builds the single-lotação header from
	 * the professional attendance.
	 */
	private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;

	/** The attendance must have a marker. Without a citizen, CNS, CPF, birth date and sex stay unset. */
	public FichaConsumoAlimentarTransport getFichaConsumoAlimentar(AtendimentoProfissional atendimentoProfissional, Atendimento atendimento,
			Cidadao cidadao) {
		FichaConsumoAlimentarTransport transport = new FichaConsumoAlimentarTransport();
		transport.setHeaderTransport(lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissional));
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		// A null start time gives no shift and leaves turno unset.
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		if (turno != null) {
			transport.setTurno(turno.getId());
		}
		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			transport.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			transport.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
		}
		// The place is optional; without it, localAtendimento stays unset.
		if (atendimento.getLocalAtendimento() != null) {
			transport.setLocalAtendimento(atendimento.getLocalAtendimento().getId());
		}
		List<RespostaConsumoAlimentarTransport> respostas = new ArrayList<>();
		// Each answer is copied as its question and reply, in the marker's order; a marker with no
		// answers gives an empty list, never null.
		for (MarcadorConsumoAlimentarResposta resposta : atendimentoProfissional.getMarcadorConsumoAlimentar().getRespostas()) {
			RespostaConsumoAlimentarTransport respostaTransport = new RespostaConsumoAlimentarTransport();
			respostaTransport.setPergunta(resposta.getPergunta());
			respostaTransport.setResposta(resposta.getResposta());
			respostas.add(respostaTransport);
		}
		transport.setRespostas(respostas);
		return transport;
	}
}
