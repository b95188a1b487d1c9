/*
 * Builds the V830 vaccination record transport for one professional attendance. The public entry
 * point, getAtendimentoVacinacao, reads the attendance's vaccination header through
 * getVacinacaoDto and fills a single child record with the shift, citizen identity and vaccination
 * flags. It fills the vaccine list through getListaVacinaRowTransport, which maps each row that
 * getVacinaRowDto returns. The class keeps no state of its own beyond the injected DAO and
 * rectification service, so calls are independent of each other.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v810;

import static br.ufsc.bridge.pec.model.cbo.q4.QCbo.cbo;
import static br.ufsc.bridge.pec.model.cid10.q4.QCid10.cid10;
import static br.ufsc.bridge.pec.model.configuracao.q4.QEnvioRnds.envioRnds;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroVacinacaoDbEnum.APLICACAO;
import static br.ufsc.bridge.pec.model.loteimuno.q4.QImunobiologicoFabricante.imunobiologicoFabricante;
import static br.ufsc.bridge.pec.model.loteimuno.q4.QImunobiologicoLote.imunobiologicoLote;
import static br.ufsc.bridge.pec.model.vacinacao.q4.QRegistroVacinacao.registroVacinacao;
import static br.ufsc.bridge.pec.model.vacinacao.q4.QVacinacao.vacinacao;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.requireNonNull;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.RetificacaoAtendimentoService;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.v830.transport.dto.vacinacao.V830FichaVacinacaoChildTransport;
import br.gov.bradebex.esus.cds.v830.transport.dto.vacinacao.V830FichaVacinacaoMasterTransport;
import br.gov.bradebex.esus.cds.v830.transport.dto.vacinacao.V830VacinaRowTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.RetificacaoAtendimento;
import br.gov.bradebex.esus.user.vacinacao.MVacinaRowDto;
import br.gov.bradebex.esus.user.vacinacao.MVacinacaoDto;
import br.gov.bradebex.esus.user.vacinacao.VacinaRowDto;
import br.gov.bradebex.esus.user.vacinacao.VacinacaoDto;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.querydsl.selection.Select;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;

/**
 * Spring bean whose constructor Lombok generates from the two final fields, so both are injected
 * and never reassigned.
 */
@Component
@AllArgsConstructor
public class V810EsusPecFichaVacinacao {

	/**
	 * Gives access to the query factory used by both database lookups.
	 */
	private final DAO dao;
	/**
	 * Used only to find a rectification record whose uuid marks the cancelled record.
	 */
	private final RetificacaoAtendimentoService retificacaoAtendimentoService;

	/**
	 * Requires a non-null attendance whose id has a vacinacao row, because the DTO from
	 * getVacinacaoDto is dereferenced without a null check. The citizen may be null. The returned
	 * master always holds exactly one child record.
	 */
	public V830FichaVacinacaoMasterTransport getAtendimentoVacinacao(final AtendimentoProfissional atendimentoProfissionalBean, final Cidadao cidadao, final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport) {

		final VacinacaoDto vacinacaoDto = getVacinacaoDto(atendimentoProfissionalBean.getId());
		final Boolean stViajante = vacinacaoDto.getStViajante();
		final Boolean stComunicanteHanseniase = vacinacaoDto.getStComunicanteHanseniase();

		final V830FichaVacinacaoMasterTransport atendimentoMasterTransport = new V830FichaVacinacaoMasterTransport();
		final V830FichaVacinacaoChildTransport atendimentoChildTransport = new V830FichaVacinacaoChildTransport();
		final List<V830FichaVacinacaoChildTransport> atendimentosList = new ArrayList<V830FichaVacinacaoChildTransport>();

		atendimentoMasterTransport.setHeaderTransport(unicaLotacaoHeaderTransport);
		atendimentoMasterTransport.setUuidFicha(atendimentoProfissionalBean.getUuid());
		atendimentoMasterTransport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

		// The attendance uuid is looked up as the rectified attendance. When a rectification
		// record exists, its own uuid is sent as the cancelled record's uuid. Otherwise that field
		// stays unset.
		final RetificacaoAtendimento retificacaoAtendimento = retificacaoAtendimentoService.getRetificacaoAtendimentoByCoUnicoAtendProfRetificado(atendimentoProfissionalBean.getUuid());
		if (retificacaoAtendimento != null) {
			atendimentoMasterTransport.setUuidFichaCancelada(retificacaoAtendimento.getUuid());
		}

		// The shift is derived from the attendance start time. When getTurnoByHora returns null,
		// turno is simply left unset rather than defaulted.
		final CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissionalBean.getDataHorarioInicio());
		if (turno != null) {
			atendimentoChildTransport.setTurno(turno.getId());
		}

		// With no citizen, CNS, CPF, birth date and sex all stay unset. Sex is computed from both
		// the registered sex and the gender identity, not copied directly.
		if (cidadao != null) {
			atendimentoChildTransport.setCnsCidadao(cidadao.getCns());
			atendimentoChildTransport.setCpfCidadao(cidadao.getCpf());
			atendimentoChildTransport.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			atendimentoChildTransport.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
		}

		// The attendance location is always sent as the constant 1, regardless of where the
		// attendance took place.
		atendimentoChildTransport.setLocalAtendimento(1L);
		atendimentoChildTransport.setViajante(stViajante);
		atendimentoChildTransport.setComunicanteHanseniase(stComunicanteHanseniase);

		// The maternal condition is optional, so only its id is sent, and only when one was
		// recorded.
		if (vacinacaoDto.getCondicaoMaternal() != null) {
			atendimentoChildTransport.setCondicaoMaternal(vacinacaoDto.getCondicaoMaternal().getId());
		}

		// The vaccine list comes from a second query keyed by the same attendance id. It is an
		// empty list, not null, when nothing was applied.
		atendimentoChildTransport.setVacinas(getListaVacinaRowTransport(atendimentoProfissionalBean.getId()));
		atendimentoChildTransport.setDataHoraInicialAtendimento(atendimentoProfissionalBean.getDataHorarioInicio());
		atendimentoChildTransport.setDataHoraFinalAtendimento(atendimentoProfissionalBean.getDataHorarioFim());

		// The list is built here with this single child, matching the one-record-per-attendance
		// shape of this export.
		atendimentosList.add(atendimentoChildTransport);
		atendimentoMasterTransport.setVacinacoes(atendimentosList);

		return atendimentoMasterTransport;
	}

	/**
	 * Copies each queried row field by field into a new transport, preserving the query's row
	 * order. No rows yields an empty list.
	 */
	private List<V830VacinaRowTransport> getListaVacinaRowTransport(final Long id) {
		final List<V830VacinaRowTransport> lista = new ArrayList<V830VacinaRowTransport>();

		for (final VacinaRowDto dto : getVacinaRowDto(id)) {
			final V830VacinaRowTransport transport = new V830VacinaRowTransport();
			transport.setImunobiologico(dto.getImunobiologico());
			transport.setEstrategiaVacinacao(dto.getEstrategiaVacinacao());
			transport.setFabricante(dto.getFabricante());
			transport.setDose(dto.getDose());
			transport.setLote(dto.getLote());
			transport.setViaAdministracao(dto.getViaAdministracao());
			transport.setLocalAplicacao(dto.getLocalAplicacao());
			transport.setStRegistroAnterior(dto.getStRegistroAnterior());
			// The previous-record date is sent only when stRegistroAnterior is exactly TRUE, as
			// epoch milliseconds of the application date set to midday. Null or FALSE sends null
			// even though dataAplicacao was selected, e.g. a row with FALSE and date 2 March still
			// yields null.
			transport.setDataRegistroAnterior(TRUE.equals(transport.getStRegistroAnterior()) ? EsusDataUtil.getMiddayDate(dto.getDataRegistroAnterior()).getTime() : null);
			transport.setGrupoAtendimento(dto.getGrupoAtendimento());
			transport.setStAplicadoExterior(dto.getStAplicadoExterior());
			transport.setCboPrescritorCodigo2002(dto.getCboPrescritor());
			transport.setCid10MotivoIndicacao(dto.getCid10MotivoIndicacao());
			transport.setStPesquisaClinica(dto.getStPesquisaClinica());
			transport.setAnvisaNumeroRegistro(dto.getAnvisaNumeroRegistro());
			transport.setAnvisaProtocoloEstudo(dto.getAnvisaProtocoloEstudo());
			transport.setAnvisaProtocoloVersao(dto.getAnvisaProtocoloVersao());
			transport.setUuidRnds(dto.getUuidRnds());

			lista.add(transport);
		}

		return lista;
	}

	/**
	 * Reads the three vaccination-level fields for the attendance into a VacinacaoDto. The query
	 * expects at most one vacinacao row per attendance.
	 */
	private VacinacaoDto getVacinacaoDto(final Long atendimentoId) {
		final MVacinacaoDto meta = MVacinacaoDto.meta;

		final Select<VacinacaoDto> select = new Select<>(VacinacaoDto.class);
		select.as(vacinacao.condicaoMaternal, meta.condicaoMaternal);
		select.as(vacinacao.stViajante, meta.stViajante);
		select.as(vacinacao.stComunicanteHanseniase, meta.stComunicanteHanseniase);

		return dao.queryFactory()
				.select(select)
				.from(vacinacao)
				.where(vacinacao.atendProf().id.eq(atendimentoId))
				.fetchOne();
	}

	/**
	 * Returns only records whose type is APLICACAO for the attendance, one DTO per result row. Ids
	 * are taken for the coded fields, while the lot, manufacturer name, CBO and CID10 codes are
	 * taken as text.
	 */
	public List<VacinaRowDto> getVacinaRowDto(final Long atendimentoId) {
		final Select<VacinaRowDto> select = new Select<>(VacinaRowDto.class);
		final MVacinaRowDto meta = MVacinaRowDto.meta;

		select.as(registroVacinacao.imunobiologico().id, meta.imunobiologico);
		select.as(registroVacinacao.estrategiaVacinacao().id, meta.estrategiaVacinacao);
		select.as(registroVacinacao.grupoAtendimento().id, meta.grupoAtendimento);
		select.as(registroVacinacao.doseImunobiologico().id, meta.dose);
		select.as(registroVacinacao.viaAdministracao().id, meta.viaAdministracao);
		select.as(registroVacinacao.localAplicacao().id, meta.localAplicacao);
		select.as(imunobiologicoLote.lote, meta.lote);
		select.as(imunobiologicoFabricante.nome, meta.fabricante);
		select.as(registroVacinacao.stRegistroAnterior, meta.stRegistroAnterior);
		// The converter wraps DateUtils.asDate in requireNonNull, so a conversion that yields null
		// throws NullPointerException while mapping instead of producing a null date.
		select.as(registroVacinacao.dataAplicacao, meta.dataRegistroAnterior, dataAplicacao -> requireNonNull(DateUtils.asDate(dataAplicacao)));
		select.as(registroVacinacao.stAplicadoExterior, meta.stAplicadoExterior);
		select.as(cbo.cbo2002, meta.cboPrescritor);
		select.as(cid10.codigoCid10, meta.cid10MotivoIndicacao);
		select.as(registroVacinacao.stPesquisaClinica, meta.stPesquisaClinica);
		select.as(registroVacinacao.anvisaNumeroRegistro, meta.anvisaNumeroRegistro);
		select.as(registroVacinacao.anvisaProtocoloEstudo, meta.anvisaProtocoloEstudo);
		select.as(registroVacinacao.anvisaProtocoloVersao, meta.anvisaProtocoloVersao);
		// The RNDS unique id comes from envioRnds and is null when the record has no matching
		// send.
		select.as(envioRnds.idUnicoRnds, meta.uuidRnds);

		// Every join is a left join, so a record lacking a lot, manufacturer, CID10, CBO or RNDS
		// send still appears, with those fields null. The envioRnds join matches on the record id
		// and restricts to the VACINA type, so sends of other record types are never attached.
		return dao.queryFactory()
				.select(select)
				.from(registroVacinacao)
				.leftJoin(registroVacinacao.lote(), imunobiologicoLote)
				.leftJoin(registroVacinacao.vacinacao(), vacinacao)
				.leftJoin(imunobiologicoLote.fabricante(), imunobiologicoFabricante)
				.leftJoin(envioRnds)
				.on(registroVacinacao.id.eq(envioRnds.registro), envioRnds.tipoRegistro.eq(TipoRegistroRndsEnum.VACINA))
				.leftJoin(registroVacinacao.cid10MotivoIndicacao(), cid10)
				.leftJoin(registroVacinacao.cboPrescritor(), cbo)
				.where(vacinacao.atendProf().id.eq(atendimentoId).and(registroVacinacao.tipoRegistroVacinacao().id.eq(APLICACAO.getId())))
				.fetch();
	}

}
