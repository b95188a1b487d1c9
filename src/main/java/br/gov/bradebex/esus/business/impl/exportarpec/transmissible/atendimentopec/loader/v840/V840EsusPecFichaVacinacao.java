/*
 * Builds the vaccination record transport for one professional attendance by querying its
 * vaccination header and its applied doses, then copying them into transport objects.
 * getAtendimentoVacinacao is the entry point: it loads the header fields through getVacinacaoDto
 * and fills a master transport with the given header and the attendance's uuid. It then fills one
 * child transport with shift, citizen, flag and timing data, and attaches the dose rows that
 * getListaVacinaRowTransport builds from getVacinaRowDto. The only shared state is the injected
 * DAO, and each call of the entry point runs two queries keyed by the same attendance id.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840;

import static br.ufsc.bridge.pec.model.cbo.q4.QCbo.cbo;
import static br.ufsc.bridge.pec.model.cid10.q4.QCid10.cid10;
import static br.ufsc.bridge.pec.model.configuracao.q4.QEnvioRnds.envioRnds;
import static br.ufsc.bridge.pec.model.loteimuno.q4.QImunobiologicoFabricante.imunobiologicoFabricante;
import static br.ufsc.bridge.pec.model.loteimuno.q4.QImunobiologicoLote.imunobiologicoLote;
import static br.ufsc.bridge.pec.model.vacinacao.q4.QRegistroVacinacao.registroVacinacao;
import static br.ufsc.bridge.pec.model.vacinacao.q4.QVacinacao.vacinacao;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.VacinaRowTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.user.vacinacao.MVacinaRowDto;
import br.gov.bradebex.esus.user.vacinacao.MVacinacaoDto;
import br.gov.bradebex.esus.user.vacinacao.VacinaRowDto;
import br.gov.bradebex.esus.user.vacinacao.VacinacaoDto;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroVacinacaoDbEnum;
import br.ufsc.bridge.querydsl.selection.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class V840EsusPecFichaVacinacao {

	/**
	 * Source of the query factory for both queries; assigned once, in the constructor.
	 */
	private final DAO dao;

	public FichaVacinacaoMasterTransport getAtendimentoVacinacao(AtendimentoProfissional atendimentoProfissionalBean,
			Cidadao cidadao, UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport) {

		// Header flags and the maternal condition are loaded first. The same attendance id is used
		// again further down to load the dose rows.
		VacinacaoDto vacinacaoDto = this.getVacinacaoDto(atendimentoProfissionalBean.getId());

		Boolean stViajante = vacinacaoDto.getStViajante();
		Boolean stComunicanteHanseniase = vacinacaoDto.getStComunicanteHanseniase();
		
		FichaVacinacaoMasterTransport atendimentoMasterTransport = new FichaVacinacaoMasterTransport();
		FichaVacinacaoChildTransport atendimentoChildTransport = new FichaVacinacaoChildTransport();
		// The master carries a list, but exactly one child is added to it, so the list always has
		// one element.
		List<FichaVacinacaoChildTransport> atendimentosList = new ArrayList<>();

		atendimentoMasterTransport.setHeaderTransport(unicaLotacaoHeaderTransport);
		atendimentoMasterTransport.setUuidFicha(atendimentoProfissionalBean.getUuid());
		// Every record built here is tagged with the PEC origin id.
		atendimentoMasterTransport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

		// The shift is derived from the start time. If getTurnoByHora returns null, turno stays
		// unset instead of failing.
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissionalBean.getDataHorarioInicio());
		if (turno != null) {
			atendimentoChildTransport.setTurno(turno.getId());
		}

		// Without a citizen, CNS, CPF, birth date and sex stay unset, while the rest of the child
		// is still filled.
		if (cidadao != null) {
			atendimentoChildTransport.setCnsCidadao(cidadao.getCns());
			atendimentoChildTransport.setCpfCidadao(cidadao.getCpf());

			atendimentoChildTransport
					.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));

			// The sex id comes from the helper, which receives both the registered sex and the
			// gender identity enum.
			atendimentoChildTransport.setSexo(
					SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

		}

		// Every record gets the same place-of-attendance code, 1, whatever the input.
		atendimentoChildTransport.setLocalAtendimento(1L);
		atendimentoChildTransport.setViajante(stViajante);
		atendimentoChildTransport.setComunicanteHanseniase(stComunicanteHanseniase);
		// The maternal condition is optional. Its id is copied only when present; otherwise the
		// field stays unset.
		if(vacinacaoDto.getCondicaoMaternal()!=null) atendimentoChildTransport.setCondicaoMaternal(vacinacaoDto.getCondicaoMaternal().getId());
		atendimentoChildTransport
				.setVacinas(this.getListaVacinaRowTransport(atendimentoProfissionalBean.getId()));
		
		atendimentoChildTransport.setDataHoraInicialAtendimento(atendimentoProfissionalBean.getDataHorarioInicio());
		atendimentoChildTransport.setDataHoraFinalAtendimento(atendimentoProfissionalBean.getDataHorarioFim());
		
		atendimentosList.add(atendimentoChildTransport);
		atendimentoMasterTransport.setVacinacoes(atendimentosList);

		return atendimentoMasterTransport;

	}

	/**
	 * Maps each query row one-to-one to a transport, keeping the query's order. The list is empty
	 * when the attendance has no applied-dose rows.
	 */
	private List<VacinaRowTransport> getListaVacinaRowTransport(Long id) {

		List<VacinaRowTransport> lista = new ArrayList<>();

		for (VacinaRowDto dto : getVacinaRowDto(id)) {
			VacinaRowTransport transport = new VacinaRowTransport();
			transport.setImunobiologico(dto.getImunobiologico());
			transport.setEstrategiaVacinacao(dto.getEstrategiaVacinacao());
			transport.setFabricante(dto.getFabricante());
			transport.setCoRndsFabricante(dto.getCoRndsFabricante());
			transport.setDose(dto.getDose());
			transport.setLote(dto.getLote());
			transport.setViaAdministracao(dto.getViaAdministracao());
			transport.setLocalAplicacao(dto.getLocalAplicacao());
			transport.setStRegistroAnterior(dto.getStRegistroAnterior());
			// The date is filled only when the flag just copied onto the transport is exactly
			// TRUE. It is shifted to midday and sent as epoch milliseconds through getTime. For
			// example, if stRegistroAnterior is null or FALSE, the field is null even when the
			// query loaded a date.
			transport.setDataRegistroAnterior(Boolean.TRUE.equals(transport.getStRegistroAnterior()) ? EsusDataUtil.getMiddayDate(dto.getDataRegistroAnterior()).getTime() : null);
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
	 * Projects three columns of the vaccination row linked to the attendance into a VacinacaoDto.
	 * fetchOne expects at most one match.
	 */
	private VacinacaoDto getVacinacaoDto(Long atendimentoId) {

		MVacinacaoDto meta = MVacinacaoDto.meta;

		Select<VacinacaoDto> select = new Select<>(VacinacaoDto.class);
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
	 * Public. Returns one entry per vaccination record of type APLICACAO under the attendance;
	 * other record types are filtered out.
	 */
	public List<VacinaRowDto> getVacinaRowDto(Long atendimentoId) {

		Select<VacinaRowDto> select = new Select<>(VacinaRowDto.class);

		MVacinaRowDto meta = MVacinaRowDto.meta;

		select.as(registroVacinacao.imunobiologico().id, meta.imunobiologico);
		select.as(registroVacinacao.estrategiaVacinacao().id, meta.estrategiaVacinacao);

		select.as(registroVacinacao.grupoAtendimento().id, meta.grupoAtendimento);
		select.as(registroVacinacao.doseImunobiologico().id, meta.dose);
		select.as(registroVacinacao.viaAdministracao().id, meta.viaAdministracao);
		select.as(registroVacinacao.localAplicacao().id, meta.localAplicacao);

		// Lot and manufacturer columns come through left joins. They are null for records without
		// a lot, or for lots without a manufacturer.
		select.as(imunobiologicoLote.lote, meta.lote);
		select.as(imunobiologicoFabricante.nome, meta.fabricante);
		select.as(imunobiologicoFabricante.codigoRnds, meta.coRndsFabricante);		

		select.as(registroVacinacao.stRegistroAnterior, meta.stRegistroAnterior);
		// The application date is converted with DateUtils.asDate. Objects.requireNonNull makes
		// the mapping throw NullPointerException whenever that conversion returns null.
		select.as(registroVacinacao.dataAplicacao, meta.dataRegistroAnterior, data -> Objects.requireNonNull(DateUtils.asDate(data)));
		select.as(registroVacinacao.stAplicadoExterior, meta.stAplicadoExterior);
		// The prescriber CBO and the CID-10 code also come from left joins, so they are null when
		// the record has no such link.
		select.as(cbo.cbo2002, meta.cboPrescritor);
		select.as(cid10.codigoCid10, meta.cid10MotivoIndicacao);
		select.as(registroVacinacao.stPesquisaClinica, meta.stPesquisaClinica);
		select.as(registroVacinacao.anvisaNumeroRegistro, meta.anvisaNumeroRegistro);
		select.as(registroVacinacao.anvisaProtocoloEstudo, meta.anvisaProtocoloEstudo);
		select.as(registroVacinacao.anvisaProtocoloVersao, meta.anvisaProtocoloVersao);
		
		// The RNDS identifier is null when no matching RNDS send row exists for the record.
		select.as(envioRnds.idUnicoRnds, meta.uuidRnds);

		// Left joins keep records that lack optional links. Because the where clause tests
		// vacinacao columns, records with no linked vacinacao are still excluded. Each RNDS send
		// row that matches a record on both id and type yields its own result row.
		return dao.queryFactory() 
				.select(select)
				.from(registroVacinacao)
				.leftJoin(registroVacinacao.lote(), imunobiologicoLote)
				.leftJoin(registroVacinacao.vacinacao(), vacinacao)
				.leftJoin(imunobiologicoLote.fabricante(), imunobiologicoFabricante)
				.leftJoin(envioRnds).on(registroVacinacao.id.eq(envioRnds.registro), envioRnds.tipoRegistro.eq(TipoRegistroRndsEnum.VACINA)) // envio à RNDS do registro de vacina, quando houver
				.leftJoin(registroVacinacao.cid10MotivoIndicacao(), cid10)
				.leftJoin(registroVacinacao.cboPrescritor(), cbo)				
				.where(vacinacao.atendProf().id.eq(atendimentoId)
				.and(registroVacinacao.tipoRegistroVacinacao().id.eq(TipoRegistroVacinacaoDbEnum.APLICACAO.getId())))
				.fetch();

	}

	/**
	 * The DAO arrives by constructor injection when Spring creates this component.
	 */
	public V840EsusPecFichaVacinacao(final DAO dao) {
		this.dao = dao;
	}

}
