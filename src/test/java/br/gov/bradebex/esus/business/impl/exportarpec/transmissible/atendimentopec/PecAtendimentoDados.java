/*
 * Builds the entity graph of a PEC attendance directly through an EntityManager, so callers must
 * run it inside a transaction. lookup finds or creates reference rows with fixed ids, and persist
 * saves new entities and returns them. The domain helpers chain these two: cidadao gives a
 * citizen, atendimento gives the record, unit, lotação and attendance, and the rest hang
 * procedures, exams, problems, evolutions and EnvioRnds rows on that attendance. Entities stay
 * managed, so setter calls made later in the same transaction are written at flush.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec;

import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.LocalAtendimento;
import br.gov.bradebex.esus.model.res.Problema;
import br.gov.bradebex.esus.model.res.ProblemaEvolucao;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.gov.bradebex.esus.model.res.StatusAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.TipoAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.gov.bradebex.esus.model.res.exame.ProcedimentoExameDetalheEspecifico;
import br.gov.bradebex.esus.model.res.exame.RequisicaoExame;
import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.configuracao.EnvioRnds;
import br.ufsc.bridge.pec.model.endereco.Endereco;
import br.ufsc.bridge.pec.model.endereco.Localidade;
import br.ufsc.bridge.pec.model.enums.SituacaoProblemaEnum;
import br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.enums.Sexo;
import br.ufsc.bridge.pec.model.equipe.Equipe;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;
import br.ufsc.bridge.pec.model.profissional.Profissional;
import br.ufsc.bridge.pec.model.unidadesaude.UnidadeSaude;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.springframework.beans.BeanUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Writes the data of PEC attendances: a citizen's record, its unit and lotação, and a finished,
 * unsent professional attendance, with the rows the fichas read.
 */
class PecAtendimentoDados {

	/**
	 * Fixed start and end, forty minutes apart, so expected values derived from them stay the same
	 * on every run.
	 */
	static final Date INICIO = date(LocalDateTime.of(2026, 3, 10, 9, 0));
	static final Date FIM = date(LocalDateTime.of(2026, 3, 10, 9, 40));

	private final EntityManager em;

	PecAtendimentoDados(EntityManager em) {
		this.em = em;
	}

	static Date date(LocalDateTime data) {
		// Reads the local date-time as a time in the JVM's default zone. Any test that compares
		// epoch millis must convert the same way.
		return Date.from(data.atZone(ZoneId.systemDefault()).toInstant());
	}

	<T> T lookup(Class<T> tipo, Long id) {
		// An existing row is reused, so several calls or tests can share one reference id.
		T existente = em.find(tipo, id);
		if (existente != null) {
			return existente;
		}
		// Requires a no-argument constructor and a field named id. Only the id is set, and every
		// other column keeps its default.
		T novo = BeanUtils.instantiateClass(tipo);
		// Set by reflection, so any class with an id field works without a typed setter.
		ReflectionTestUtils.setField(novo, "id", id);
		em.persist(novo);
		return novo;
	}

	<T> T persist(T entidade) {
		em.persist(entidade);
		return entidade;
	}

	Cidadao cidadao() {
		Cidadao cidadao = new Cidadao();
		// The CPF and CNS are fixed, so each call adds another citizen with the same values.
		// Callers must not rely on these being unique.
		cidadao.setCpf("98765432100");
		cidadao.setCns("898000000000002");
		cidadao.setNome("Maria da Silva");
		cidadao.setNomeMae("Ana da Silva");
		cidadao.setSexo(Sexo.FEMININO);
		cidadao.setDataNascimento(date(LocalDate.of(1990, 5, 10).atStartOfDay()));
		return persist(cidadao);
	}

	/** A finished attendance of the kind by a professional of the CBO, on the citizen's record (none when null). */
	AtendimentoProfissional atendimento(TipoAtendimentoProfissionalEnum tipo, String cbo2002, Cidadao cidadao) {
		Prontuario prontuario = new Prontuario();
		prontuario.setCidadao(cidadao);
		// The record is created even when cidadao is null, which gives an attendance with no
		// citizen.
		return atendimento(tipo, cbo2002, persist(prontuario));
	}

	AtendimentoProfissional atendimento(TipoAtendimentoProfissionalEnum tipo, String cbo2002, Prontuario prontuario) {
		// The municipality id is reused and its IBGE code is set on the managed row, so the change
		// is saved at flush.
		Localidade municipio = lookup(Localidade.class, 4205407L);
		municipio.setIbge("4205407");
		Endereco endereco = new Endereco();
		endereco.setMunicipio(municipio);
		UnidadeSaude unidade = new UnidadeSaude();
		unidade.setCnes("2345678");
		unidade.setEndereco(endereco);
		Atendimento atendimento = new Atendimento();
		// Random uuids for the attendance and the professional attendance keep each call distinct.
		atendimento.setUuid(UUID.randomUUID().toString());
		atendimento.setProntuario(prontuario);
		atendimento.setUnidadeSaude(persist(unidade));
		atendimento.setLocalAtendimento(lookup(LocalAtendimento.class, 1L));
		Profissional profissional = new Profissional();
		profissional.setCns("700000000000101");
		Equipe equipe = new Equipe();
		equipe.setIne("0000123456");
		// The CBO id is the numeric value of its code: "225142" gives id 225142. A non-numeric
		// code throws NumberFormatException.
		Cbo cbo = lookup(Cbo.class, Long.valueOf(cbo2002));
		cbo.setCbo2002(cbo2002);
		Lotacao lotacao = new Lotacao();
		lotacao.setProfissional(persist(profissional));
		lotacao.setCbo(cbo);
		// The same unit serves both the attendance and the lotação. It is already persisted above
		// through setUnidadeSaude.
		lotacao.setUnidadeSaude(unidade);
		lotacao.setEquipe(persist(equipe));
		AtendimentoProfissional ap = new AtendimentoProfissional();
		ap.setUuid(UUID.randomUUID().toString());
		ap.setVersao(1L);
		ap.setRevisao(0);
		ap.setStCancelado(false);
		// Not sent, not cancelled and not history, so loadNotEnviado finds it, as one export test
		// checks.
		ap.setAtendimentoEnviado(false);
		ap.setStRegistroHistorico(false);
		ap.setStatusAtendimentoProfissional(lookup(StatusAtendimentoProfissional.class, 2L));
		ap.setTipoAtendimentoProfissional(lookup(TipoAtendimentoProfissional.class, tipo.getId()));
		ap.setAtendimento(persist(atendimento));
		ap.setLotacao(persist(lotacao));
		ap.setDataHorarioInicio(INICIO);
		ap.setDataHorarioFim(FIM);
		// A mutable list, because procedimentoRealizado adds to it afterwards.
		ap.setProcedimentos(new ArrayList<>());
		return persist(ap);
	}

	Procedimento procedimento(String codigo, long grupo) {
		// The id comes from the numeric code: "0301100039" gives 301100039. The leading zero is
		// kept only in codigoMS.
		Procedimento procedimento = lookup(Procedimento.class, Long.valueOf(codigo));
		procedimento.setCodigoMS(codigo);
		// The group is set on a shared row, so for a code used twice the last caller's group wins.
		procedimento.setGrupo(grupo);
		return procedimento;
	}

	void procedimentoRealizado(AtendimentoProfissional ap, String codigo) {
		AtendimentoProcedimento realizado = new AtendimentoProcedimento();
		// Performed procedures are written with group 3 and exams with group 2.
		realizado.setProcedimento(procedimento(codigo, 3));
		ap.getProcedimentos().add(persist(realizado));
	}

	/** An exam of the record requested in an attendance (with a request form) or with its result recorded in one. */
	ExameRequisitado exame(String codigo, AtendimentoProfissional solicitacao, AtendimentoProfissional resultado, String valor) {
		ExameRequisitado exame = new ExameRequisitado();
		exame.setProcedimento(procedimento(codigo, 2));
		// At least one of the two attendances must be non-null, or this throws
		// NullPointerException. The exam joins the record of whichever attendance is given,
		// preferring the request.
		exame.setProntuario((solicitacao != null ? solicitacao : resultado).getAtendimento().getProntuario());
		exame.setAtendimentoProfissionalSolicitacao(solicitacao);
		exame.setDataSolicitacao(date(LocalDate.of(2026, 2, 1).atStartOfDay()));
		if (solicitacao != null) {
			// Only a requested exam gets a request form.
			exame.setRequisicaoExame(persist(new RequisicaoExame()));
		}
		if (resultado != null) {
			// Only an exam with a result gets the result details, date and value.
			exame.setAtendimentoProfissionalResultado(resultado);
			exame.setProcedimentoExameDetalheEspecifico(persist(new ProcedimentoExameDetalheEspecifico()));
			exame.setDataResultado(date(LocalDate.of(2026, 3, 1).atStartOfDay()));
			exame.setResultado(valor);
		}
		return persist(exame);
	}

	/** A problem of the record with the CIAP, evolved in the attendance to the situation; its unique code. */
	Long problema(AtendimentoProfissional ap, String ciap, long ciapId, SituacaoProblemaEnum situacao) {
		// nanoTime serves as the problem's unique code. It is returned so later evolutions can
		// attach to the same problem.
		Long coUnico = System.nanoTime();
		Ciap codigo = lookup(Ciap.class, ciapId);
		codigo.setCodigoCiap(ciap);
		Problema problema = new Problema();
		problema.setUuid(UUID.randomUUID().toString());
		problema.setCoUnicoProblema(coUnico);
		problema.setProntuario(ap.getAtendimento().getProntuario());
		problema.setCiap(codigo);
		persist(problema);
		// Every problem starts with one evolution in this attendance.
		evolucao(ap, coUnico, situacao);
		return coUnico;
	}

	/**
	 * Links by coUnicoProblema rather than by an entity reference, so an evolution can be added in
	 * another attendance of the same record.
	 */
	void evolucao(AtendimentoProfissional ap, Long coUnicoProblema, SituacaoProblemaEnum situacao) {
		ProblemaEvolucao evolucao = new ProblemaEvolucao();
		evolucao.setCoUnicoProblema(coUnicoProblema);
		evolucao.setAtendimentoProfissional(ap);
		evolucao.setSituacao(situacao);
		evolucao.setCodigoUnicoEvolucao(UUID.randomUUID().toString());
		evolucao.setPossuiCiap(true);
		evolucao.setDataInicio(LocalDate.of(2026, 1, 5));
		persist(evolucao);
	}

	/**
	 * Creates the attendance's RNDS row as PENDENTE and needing sending. registro names the source
	 * row, such as a vaccine record, and is null for kinds that have none.
	 */
	EnvioRnds rnds(AtendimentoProfissional ap, TipoRegistroRndsEnum tipo, Long registro) {
		EnvioRnds envio = new EnvioRnds();
		envio.setCoUnicoAtendProf(ap.getUuid());
		envio.setTipoRegistro(tipo);
		envio.setRegistro(registro);
		envio.setStatusEnvio(StatusEnvioRndsEnum.PENDENTE);
		envio.setNecessitaEnvio(true);
		// A random idUnicoRnds lets tests check that the transport carries exactly this value.
		envio.setIdUnicoRnds(UUID.randomUUID().toString());
		return persist(envio);
	}
}
