/*
 * Builds the header objects that go with exported records of a professional attendance. Each
 * header starts from a LotacaoSelectDto fetched by id through LotacaoService. It copies the
 * lotacao's CBO 2002 code, CNES, CNS and INE, and adds the municipality IBGE code and the
 * attendance start time. getVariasLotacoesHeaderTransport nests one block for the main lotacao
 * and, when there is one, a block for the shared-attendance lotacao.
 * getUnicaLotacaoHeaderTransport puts the same fields flat on a single object.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common;

import br.gov.bradebex.esus.LotacaoService;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.user.LotacaoSelectDto;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor

public class LotacaoHeaderTransportServiceImpl {

	private final LotacaoService lotacaoService;
	
	public VariasLotacoesHeaderTransport getVariasLotacoesHeaderTransport(
			final AtendimentoProfissional atendimentoProfissional) {
		// Throws NullPointerException if the attendance has no lotacao, since getId is called on
		// it directly.
		final LotacaoSelectDto lotacao = lotacaoService.getSelectDto(
				atendimentoProfissional.getLotacao().getId());

		final VariasLotacoesHeaderTransport header = new VariasLotacoesHeaderTransport();

		// The IBGE code and start time come only from the main lotacao and sit on the outer
		// header, not inside the nested blocks.
		header.setCodigoIbgeMunicipio(lotacao.getIbge());
		header.setDataAtendimento(atendimentoProfissional.getDataHorarioInicio());

		final LotacaoHeaderTransport lotacaoForm = createLotacaoHeaderTransport(lotacao);
		header.setLotacaoFormPrincipal(lotacaoForm);

		// Without a shared lotacao the second block is never set, so the header carries only the
		// main one.
		if (atendimentoProfissional.getLotacaoAtendimentoCompartilhado() != null) {
			final LotacaoSelectDto lotacaoAtendCompartilhado = lotacaoService.getSelectDto(
					atendimentoProfissional.getLotacaoAtendimentoCompartilhado().getId());
			header.setLotacaoFormAtendimentoCompartilhado(
					createLotacaoHeaderTransport(lotacaoAtendCompartilhado));
		}

		return header;
	}

	/**
	 * The block built here holds no IBGE code or date, because the enclosing multi-lotacao header
	 * carries those once.
	 */
	private LotacaoHeaderTransport createLotacaoHeaderTransport(final LotacaoSelectDto lotacao) {
		final LotacaoHeaderTransport lotacaoForm = new LotacaoHeaderTransport();
		lotacaoForm.setCboCodigo_2002(lotacao.getCodigoCbo2002());
		lotacaoForm.setCnes(lotacao.getCnes());
		lotacaoForm.setProfissionalCNS(lotacao.getCns());

		// A null, empty or whitespace-only INE is skipped, so the field keeps the value the new
		// object started with.
		if (StringUtils.isNotBlank(lotacao.getIne())) {
			lotacaoForm.setIne(lotacao.getIne());
		}

		return lotacaoForm;
	}

	public UnicaLotacaoHeaderTransport getUnicaLotacaoHeaderTransport(final AtendimentoProfissional atendimentoProfissional) {
		final LotacaoSelectDto lotacao = lotacaoService.getSelectDto(
				atendimentoProfissional.getLotacao().getId());

		final UnicaLotacaoHeaderTransport lotacaoForm = new UnicaLotacaoHeaderTransport();
		lotacaoForm.setCboCodigo_2002(lotacao.getCodigoCbo2002());
		lotacaoForm.setCnes(lotacao.getCnes());
		lotacaoForm.setCodigoIbgeMunicipio(lotacao.getIbge());
		lotacaoForm.setProfissionalCNS(lotacao.getCns());
		lotacaoForm.setDataAtendimento(atendimentoProfissional.getDataHorarioInicio());

		if (StringUtils.isNotBlank(lotacao.getIne())) {
			lotacaoForm.setIne(lotacao.getIne());
		}

		return lotacaoForm;
	}
	
}
