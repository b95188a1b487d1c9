/*
 * Static helpers shared by the CDS history save commands. getOrigemDadosId decides a form's
 * OrigemDadosEnum id from its CDS origin and from whether it was made locally. The two header
 * methods copy a form header's attendance date, municipality and lotação codes into a fresh
 * HistoricoCabecalho, and both feed one private builder.
 */
package br.gov.bradebex.esus;

import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.model.EstagiarioHistoricoCabecalhoDto;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.transmissao.TipoOrigemDadoTransp;

import java.util.Date;

/**
 * What the CDS history commands share: the origin of a form and a header entry filled from the
 * form's header.
 */
public final class HistoricoCdsSaveCommandUtils {

	private HistoricoCdsSaveCommandUtils() {
	}

	/** PEC for a PEC form made in this installation; otherwise the external origin of tpCdsOrigem. */
	public static Long getOrigemDadosId(Integer tpCdsOrigem, Long idTipoOrigemDadoTransp) {
		return getOrigemDadosId(tpCdsOrigem, idTipoOrigemDadoTransp, false);
	}

	/** As above; with atencaoDomiciliar, a PEC form made here is of AD. */
	public static Long getOrigemDadosId(Integer tpCdsOrigem, Long idTipoOrigemDadoTransp, boolean atencaoDomiciliar) {
		// Both checks must hold. A PEC form from another installation, or a local form from
		// another CDS origin, falls through to the external mapping, and so does a null
		// idTipoOrigemDadoTransp or tpCdsOrigem.
		if (TipoOrigemDadoTransp.LOCAL.equals(idTipoOrigemDadoTransp) && CdsOrigemEnum.PEC.getId().equals(tpCdsOrigem)) {
			return (atencaoDomiciliar ? OrigemDadosEnum.AD : OrigemDadosEnum.PEC).getId();
		}
		// The external origin comes from the enum's own mapping of tpCdsOrigem.
		return OrigemDadosEnum.getOrigemExternoByTpCdsOrigem(tpCdsOrigem);
	}

	/** A new entry with the header's professional, place and date; the intern only for local forms. */
	public static HistoricoCabecalho getUnicaLotacaoHeaderData(UnicaLotacaoHeaderTransport header, boolean local, EstagiarioHistoricoCabecalhoDto estagiario) {
		return getHeaderData(header, header.getDataAtendimento(), header.getCodigoIbgeMunicipio(), local, estagiario);
	}

	/** As above, from the principal lotação. */
	public static HistoricoCabecalho getVariasLotacoesHeaderData(VariasLotacoesHeaderTransport header, boolean local, EstagiarioHistoricoCabecalhoDto estagiario) {
		return getHeaderData(header.getLotacaoFormPrincipal(), header.getDataAtendimento(), header.getCodigoIbgeMunicipio(), local, estagiario);
	}

	/**
	 * Single and multiple lotação headers differ only in where the lotação comes from; the date
	 * and IBGE code are passed separately because each header type holds them itself.
	 */
	private static HistoricoCabecalho getHeaderData(LotacaoHeaderTransport lotacao, Date dataAtendimento, String ibge, boolean local, EstagiarioHistoricoCabecalhoDto estagiario) {
		HistoricoCabecalho cabecalho = new HistoricoCabecalho();
		cabecalho.setDtAtendimento(dataAtendimento);
		cabecalho.setCoIbgeMunicipio(ibge);
		cabecalho.setNuCnsProfissional(lotacao.getProfissionalCNS());
		cabecalho.setNuCboProfissional(lotacao.getCboCodigo_2002());
		cabecalho.setNuCnes(lotacao.getCnes());
		cabecalho.setNuIne(lotacao.getIne());
		// The intern's CPF and CBO stay null for a form not made locally, even when an intern is
		// passed, and whenever no intern is given.
		if (local && estagiario != null) {
			cabecalho.setNuCpfEstagiario(estagiario.getCpf());
			cabecalho.setNuCboEstagiario(estagiario.getCbo2002());
		}
		return cabecalho;
	}
}
