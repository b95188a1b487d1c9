/*
 * Integration tests that run the asynchronous history-processing job inside a Spring Boot context
 * and then read the database to check what it wrote. Each test first stores its inputs through
 * helper methods, each in its own transaction from the TransactionTemplate. The inputs are pending
 * transport records with a thrift-serialized form, professional attendances with their records,
 * interns, or ready-made history headers. The test then calls start() on the async service and
 * blocks on the returned future, so processing has ended before the assertions read each record's
 * message and the headers found by form uuid. The concatenation service is a spy, so some tests
 * call it directly or make chosen calls throw.
 */
package br.gov.bradebex.esus.processamento;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;

import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.FichaAtendimentoIndividualMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.complementarzikamicrocefalia.FichaComplementarZikaMicrocefaliaTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar.FichaVisitaDomiciliarChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar.FichaVisitaDomiciliarMasterTransport;
import br.gov.bradebex.esus.cds.transport.generated.converter.ThriftPropertyConverter;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.exception.ProcessamentoHistoricoCdsException;
import br.gov.bradebex.esus.historico.ConcatenacaoHistoricoCdsService;
import br.gov.bradebex.esus.model.EstagiarioHistoricoCabecalhoDto;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.gov.bradebex.esus.model.res.TipoAtendimentoProfissional;
import br.gov.bradebex.esus.processamento.command.EstagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.estagio.Estagio;
import br.ufsc.bridge.pec.model.profissional.Profissional;
import br.ufsc.bridge.pec.model.transmissao.DadoTransp;
import br.ufsc.bridge.pec.model.transmissao.TipoDadoTransp;
import br.ufsc.bridge.pec.model.transmissao.TipoOrigemDadoTransp;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every helper commits its writes, and every form, header and citizen gets a fresh random uuid, so
 * queries keyed by uuid or citizen see only the rows the running test made.
 */
@SpringBootTest
@ActiveProfiles("test")
class ProcessamentoHistoricoCdsTest {

	/**
	 * Origin id used for records that are not local; tests pair it with TipoOrigemDadoTransp.LOCAL
	 * records to show where validation and citizen-skipping rules differ.
	 */
	private static final Long RECEBIDO = 2L;
	/**
	 * Fixed attendance date put in every form header and in headers built by cabecalho; the first
	 * test expects it back unchanged as dtAtendimento.
	 */
	private static final Date DATA = new Date(1700000000000L);

	/**
	 * Its start() returns a future whose Boolean the tests read: true after a full run, false when
	 * a concatenation call throws something other than ProcessamentoHistoricoCdsException.
	 */
	@Autowired
	private ProcessamentoHistoricoCdsAsyncService asyncService;
	/**
	 * A spy over the real bean, so concatenar runs the real code unless a test stubs it with
	 * doThrow.
	 */
	@SpyBean
	private ConcatenacaoHistoricoCdsService concatenacaoService;
	/**
	 * Called directly to check the intern lookup by professional attendance uuid, which returns
	 * null when the attendance has no internship.
	 */
	@Autowired
	private EstagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery estagiarioQuery;
	/**
	 * Writes go through this so they are committed before the job, which runs asynchronously,
	 * reads them.
	 */
	@Autowired
	private TransactionTemplate tx;
	/**
	 * Used inside tx for writes and, after the job, for plain queries that return what the job
	 * committed.
	 */
	@PersistenceContext
	private EntityManager em;

	@Test
	void jobSavesTheHistoryOfEachPendingRecord() throws Exception {
		FichaVacinacaoMasterTransport vacinacao = new FichaVacinacaoMasterTransport();
		vacinacao.setHeaderTransport(header());
		vacinacao.setUuidFicha(uuid());
		vacinacao.setTpCdsOrigem(1);
		// Both vaccinations name CPF 11111111111 and the record is received, not local, so the
		// repeated citizen is dropped; assertHeader then demands exactly one header with the first
		// child's turno 1.
		vacinacao.setVacinacoes(Arrays.asList(vacina("11111111111", null, 1L), vacina("11111111111", "700000000000002", 2L)));
		// visita sets tpCdsOrigem 3, and the header is expected with SISTEMA_TERCEIRO origin,
		// while tpCdsOrigem 1 on the vaccination gives CDS.
		FichaVisitaDomiciliarMasterTransport visita = visita(visitado("22222222222", null, 2L));
		FichaComplementarZikaMicrocefaliaTransport zika = zika("700000000000003");
		FichaAvaliacaoElegibilidadeTransport elegibilidade = elegibilidade("33333333333");
		// Attendances whose uuid equals the form uuid, so the job can link these headers to that
		// attendance's record; the vaccination and visit have no such attendance and expect a null
		// record.
		Long prontuarioZika = atendimento(zika.getUuidFicha(), TipoAtendimentoProfissionalEnum.ZIKA);
		Long prontuarioElegibilidade = atendimento(elegibilidade.getUuidFicha(), TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE);

		Long idVacinacao = dado(TipoDadoTranspEnum.CDS_FICHA_VACINACAO, RECEBIDO, vacinacao, false);
		Long idVisita = dado(TipoDadoTranspEnum.CDS_FICHA_VISITA_DOMICILIAR, RECEBIDO, visita, false);
		Long idZika = dado(TipoDadoTranspEnum.CDS_FICHA_ZIKA, TipoOrigemDadoTransp.LOCAL, zika, false);
		Long idElegibilidade = dado(TipoDadoTranspEnum.CDS_FICHA_AVALIACAO_ELEGIBILIDADE, TipoOrigemDadoTransp.LOCAL, elegibilidade, false);
		// The job stores a conversion-error message for this record and the four readable records
		// are still processed.
		Long idIlegivel = dado(TipoDadoTranspEnum.CDS_FICHA_VACINACAO, RECEBIDO, "não é thrift".getBytes(), false);

		// get() blocks until the whole run ends.
		assertTrue(asyncService.start().get());

		for (Long id : Arrays.asList(idVacinacao, idVisita, idZika, idElegibilidade)) {
			assertEquals("Dado processado com sucesso.", mensagem(id));
		}
		assertEquals("Erro na conversão do Thrift.", mensagem(idIlegivel));
		assertHeader(cabecalhos(vacinacao.getUuidFicha()), OrigemDadosEnum.CDS, TipoDadoTranspEnum.CDS_FICHA_VACINACAO.getId(),
				HistoricoTipoAtendimentoOrigemEnum.VACINACAO, "11111111111", 1L, null);
		assertHeader(cabecalhos(visita.getUuidFicha()), OrigemDadosEnum.SISTEMA_TERCEIRO, TipoDadoTranspEnum.CDS_FICHA_VISITA_DOMICILIAR.getId(),
				HistoricoTipoAtendimentoOrigemEnum.VISITA_DOMICILIAR, "22222222222", 2L, null);
		// Expected 1, the same value visitado sets as desfecho, while this child's turno is 2.
		assertEquals(1L, cabecalhos(visita.getUuidFicha()).get(0).getCoSubtipoAtendimento());
		// A local zika form gets PEC origin and the attendance type id as its type, and its header
		// has no turno even though zika() sets 9.
		assertHeader(cabecalhos(zika.getUuidFicha()), OrigemDadosEnum.PEC, TipoAtendimentoProfissionalEnum.ZIKA.getId(),
				HistoricoTipoAtendimentoOrigemEnum.FICHA_ZIKA, "700000000000003", null, prontuarioZika);
		// The local eligibility form gets AD origin and keeps its turno 3 and CPF.
		assertHeader(cabecalhos(elegibilidade.getUuidFicha()), OrigemDadosEnum.AD, TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId(),
				HistoricoTipoAtendimentoOrigemEnum.AVALIACAO_ELEGIBILIDADE, "33333333333", 3L, prontuarioElegibilidade);
		// Professional CNS and date come through the several-lotação header built in
		// elegibilidade; the date is compared through getTime so only milliseconds count.
		HistoricoCabecalho cabecalho = cabecalhos(elegibilidade.getUuidFicha()).get(0);
		assertEquals("700000000000001", cabecalho.getNuCnsProfissional());
		assertEquals(DATA, new Date(cabecalho.getDtAtendimento().getTime()));
	}

	@Test
	void repeatedAndMissingCitizensAreSkippedUnlessLocal() throws Exception {
		FichaVisitaDomiciliarMasterTransport visita = visita(visitado("44444444444", "700000000000004", 1L),
				visitado("55555555555", "700000000000004", 1L), visitado(null, " ", 1L), visitado(null, "700000000000005", 1L));
		FichaVacinacaoMasterTransport vacinacao = new FichaVacinacaoMasterTransport();
		vacinacao.setHeaderTransport(header());
		vacinacao.setUuidFicha(uuid());
		vacinacao.setTpCdsOrigem(2);
		vacinacao.setVacinacoes(Arrays.asList(vacina(null, null, 1L), vacina(null, null, 1L)));
		dado(TipoDadoTranspEnum.CDS_FICHA_VISITA_DOMICILIAR, RECEBIDO, visita, false);
		dado(TipoDadoTranspEnum.CDS_FICHA_VACINACAO, TipoOrigemDadoTransp.LOCAL, vacinacao, false);

		asyncService.start().get();

		assertEquals(Arrays.asList("44444444444", "700000000000005"),
				cabecalhos(visita.getUuidFicha()).stream().map(HistoricoCabecalho::getNuCpfCnsCidadao).collect(Collectors.toList()));
		// The local vaccination keeps both children although neither names a citizen.
		assertEquals(2, cabecalhos(vacinacao.getUuidFicha()).size());
	}

	@Test
	void invalidPayloadIsRefusedUnlessValidatedOnReceipt() throws Exception {
		FichaVisitaDomiciliarMasterTransport visita = visita(visitado("66666666666", null, 1L));
		// A missing professional CNS makes the payload fail validation.
		visita.getHeaderTransport().setProfissionalCNS(null);
		Long invalido = dado(TipoDadoTranspEnum.CDS_FICHA_VISITA_DOMICILIAR, RECEBIDO, visita, false);
		Long validado = dado(TipoDadoTranspEnum.CDS_FICHA_VISITA_DOMICILIAR, RECEBIDO, visita, true);

		asyncService.start().get();

		assertEquals("Erro de validação.", mensagem(invalido));
		assertEquals("Dado processado com sucesso.", mensagem(validado));
		// Both records share one form uuid, so one header means only the validated record wrote
		// one.
		assertEquals(1, cabecalhos(visita.getUuidFicha()).size());
	}

	@Test
	void postProcessingFillsOnlyMissingPresentationOfLocalHeaders() throws Exception {
		String semApresentacao = uuid();
		String comApresentacao = uuid();
		String externo = uuid();
		Long prontuario = atendimento(semApresentacao, TipoAtendimentoProfissionalEnum.VACINACAO);
		atendimento(comApresentacao, TipoAtendimentoProfissionalEnum.VACINACAO);
		atendimento(externo, TipoAtendimentoProfissionalEnum.VACINACAO);
		cabecalho(semApresentacao, OrigemDadosEnum.PEC, null, "1", DATA, null);
		cabecalho(comApresentacao, OrigemDadosEnum.PEC, HistoricoTipoAtendimentoOrigemEnum.CONSULTA, "1", DATA, null);
		cabecalho(externo, OrigemDadosEnum.CDS, null, "1", DATA, null);

		asyncService.start().get();

		HistoricoCabecalho preenchido = cabecalhos(semApresentacao).get(0);
		assertEquals(prontuario, preenchido.getCoProntuario());
		assertEquals(HistoricoTipoAtendimentoOrigemEnum.VACINACAO, preenchido.getCoTipoApresentacao());
		assertEquals(HistoricoTipoAtendimentoOrigemEnum.CONSULTA, cabecalhos(comApresentacao).get(0).getCoTipoApresentacao());
		assertNull(cabecalhos(externo).get(0).getCoProntuario());
		assertNull(cabecalhos(externo).get(0).getCoTipoApresentacao());
	}

	@Test
	void concatenationJoinsOneCitizenProfessionalAndDayUnderTheEarliest() throws Exception {
		// First 15 characters of a random uuid as citizen, so pais finds only this test's headers.
		String cidadao = uuid().substring(0, 15);
		Date dia = new Date(946720800000L); // 2000-01-01 10:00 UTC
		// Trace with the window below covering all: primeiro and segundo, one hour apart on one
		// day, are joined under primeiro, the earliest. outroDia, three days later, stays without
		// a parent. jaUnido already has parent 1 and is left as is, and jaNaLista, being in the
		// passed list, is neither returned nor changed.
		Long primeiro = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, dia, null);
		Long segundo = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, new Date(dia.getTime() + 3600000), null);
		Long outroDia = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, new Date(dia.getTime() + 86400000L * 3), null);
		Long jaUnido = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, new Date(dia.getTime() + 60000), 1L);
		Long jaNaLista = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, new Date(dia.getTime() + 120000), null);

		// Window from one day before to ten days after dia, so every header here falls inside it.
		Timestamp inicio = new Timestamp(dia.getTime() - 86400000L);
		Timestamp fim = new Timestamp(dia.getTime() + 86400000L * 10);

		List<Long> unidas = concatenacaoService.concatenar(Collections.singletonList(jaNaLista), inicio, fim);

		assertTrue(unidas.containsAll(Arrays.asList(primeiro, segundo)));
		assertFalse(unidas.contains(outroDia) || unidas.contains(jaUnido) || unidas.contains(jaNaLista));
		Map<Long, Long> pais = pais(cidadao);
		// The earliest header of a group becomes its own parent.
		assertEquals(primeiro, pais.get(primeiro));
		assertEquals(primeiro, pais.get(segundo));
		assertEquals(0L, pais.get(outroDia));
		assertEquals(1L, pais.get(jaUnido));
		assertEquals(0L, pais.get(jaNaLista));

		// A later start joins a new header of the same day to the group made before.
		Long terceiro = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, new Date(dia.getTime() + 7200000), null);
		// A second call with an empty list returns exactly jaNaLista, no longer excluded, and
		// terceiro, in id order; primeiro, already grouped, is not returned again.
		assertEquals(Arrays.asList(jaNaLista, terceiro), concatenacaoService.concatenar(new ArrayList<>(), inicio, fim));
		pais = pais(cidadao);
		assertEquals(primeiro, pais.get(primeiro));
		assertEquals(primeiro, pais.get(terceiro));
		assertEquals(0L, pais.get(outroDia));
	}

	@Test
	void aFailingWindowIsSkippedOnceAndAnAbortedConcatenationEndsTheRunUnfinished() throws Exception {
		String cidadao = uuid().substring(0, 15);
		cabecalho(uuid(), OrigemDadosEnum.CDS, null, uuid().substring(0, 15), new Date(946720800000L), null); // in the first window
		Long primeiro = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, DATA, null);
		Long segundo = cabecalho(uuid(), OrigemDadosEnum.CDS, null, cidadao, new Date(DATA.getTime() + 60000), null);
		// Only the first call throws; every later call runs the real method.
		doThrow(new ProcessamentoHistoricoCdsException("Erro na concatenação.", null)).doCallRealMethod()
				.when(concatenacaoService).concatenar(any(), any(), any());

		assertTrue(asyncService.start().get());

		ArgumentCaptor<Timestamp> inicios = ArgumentCaptor.forClass(Timestamp.class);
		verify(concatenacaoService, atLeastOnce()).concatenar(any(), inicios.capture(), any());
		// All captured start timestamps are distinct, so no window was passed twice and the failed
		// window was not retried.
		assertEquals(inicios.getAllValues().size(), new HashSet<>(inicios.getAllValues()).size());
		// primeiro and segundo are one minute apart on DATA, so a later real call grouped them.
		assertEquals(primeiro, pais(cidadao).get(segundo));

		// With every call now throwing outside ProcessamentoHistoricoCdsException, the future
		// yields false rather than failing get().
		doThrow(new IllegalStateException()).when(concatenacaoService).concatenar(any(), any(), any());
		assertFalse(asyncService.start().get());
	}

	/**
	 * Maps each header id of this citizen to its parent id, using 0 for null because
	 * Collectors.toMap throws NullPointerException on null values.
	 */
	private Map<Long, Long> pais(String cidadao) {
		return em.createQuery("select h from HistoricoCabecalho h where h.nuCpfCnsCidadao = :c", HistoricoCabecalho.class)
				.setParameter("c", cidadao).getResultList().stream()
				.collect(Collectors.toMap(HistoricoCabecalho::getId, h -> h.getCoHistoricoCabecalhoPai() == null ? 0L : h.getCoHistoricoCabecalhoPai()));
	}

	@Test
	void pecAttendanceSavesTheHistoryOfItsFormsWithItsIntern() throws Exception {
		String atendProf = uuid();
		atendimento(atendProf, TipoAtendimentoProfissionalEnum.VACINACAO);
		estagiario(atendProf);
		EsusPecAtendimentoTransport atendimento = atendimentoPec(atendProf);
		atendimento.setTipoAtendProfId(TipoAtendimentoProfissionalEnum.VACINACAO.getId());
		atendimento.setFichaAvaliacaoElegibilidade(elegibilidade("88888888888"));
		FichaVacinacaoMasterTransport vacinacao = new FichaVacinacaoMasterTransport();
		vacinacao.setHeaderTransport(header());
		vacinacao.setUuidFicha(uuid());
		vacinacao.setTpCdsOrigem(2);
		vacinacao.setVacinacoes(Arrays.asList(vacina("88888888888", null, 1L), vacina(null, "700000000000009", 1L)));
		atendimento.setFichaVacinacao(vacinacao);
		atendimento.setFichaComplementarZikaMicrocefalia(zika("700000000000009"));
		EsusPecAtendimentoTransport individual = atendimentoPec(uuid());
		FichaAtendimentoIndividualMasterTransport fai = new FichaAtendimentoIndividualMasterTransport();
		fai.setUuidFicha(uuid());
		fai.setTpCdsOrigem(2);
		individual.setFichaAtendimentoIndividual(fai);
		Long idAtendimento = dado(TipoDadoTranspEnum.ESUS_PEC_ATENDIMENTO, TipoOrigemDadoTransp.LOCAL, atendimento, false);
		Long idIndividual = dado(TipoDadoTranspEnum.ESUS_PEC_ATENDIMENTO, TipoOrigemDadoTransp.LOCAL, individual, false);
		// dado never sets uuidFicha, so each record is linked here to its attendance uuid after it
		// is stored.
		tx.executeWithoutResult(status -> {
			em.find(DadoTransp.class, idAtendimento).setUuidFicha(atendProf);
			em.find(DadoTransp.class, idIndividual).setUuidFicha(individual.getUuidAtendimentoProfissional());
		});

		asyncService.start().get();

		assertEquals("Dado processado com sucesso.", mensagem(idAtendimento));
		assertEquals("Dado processado com sucesso.", mensagem(idIndividual));
		assertTrue(cabecalhos(fai.getUuidFicha()).isEmpty());
		List<HistoricoCabecalho> elegibilidade = cabecalhos(atendimento.getFichaAvaliacaoElegibilidade().getUuidFicha());
		List<HistoricoCabecalho> vacinados = cabecalhos(vacinacao.getUuidFicha());
		List<HistoricoCabecalho> zika = cabecalhos(atendimento.getFichaComplementarZikaMicrocefalia().getUuidFicha());
		// Vaccination gives two headers because its children name different citizens, one by CPF
		// and one by CNS.
		assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(elegibilidade.size(), vacinados.size(), zika.size()));
		assertEquals(OrigemDadosEnum.AD.getId(), elegibilidade.get(0).getCoOrigemAtendimento());
		assertEquals(Arrays.asList("88888888888", "700000000000009"),
				vacinados.stream().map(HistoricoCabecalho::getNuCpfCnsCidadao).collect(Collectors.toList()));
		// Every header carries the intern's CPF and CBO, and all but eligibility, which keeps AD,
		// get PEC origin.
		for (HistoricoCabecalho c : Arrays.asList(elegibilidade.get(0), vacinados.get(0), vacinados.get(1), zika.get(0))) {
			assertEquals("77777777777", c.getNuCpfEstagiario());
			assertEquals("225142", c.getNuCboEstagiario());
			if (c != elegibilidade.get(0)) {
				assertEquals(OrigemDadosEnum.PEC.getId(), c.getCoOrigemAtendimento());
			}
		}
	}

	@Test
	void internIsFoundByTheAttendanceUuid() {
		String comEstagio = uuid();
		String semEstagio = uuid();
		atendimento(comEstagio, TipoAtendimentoProfissionalEnum.CONSULTA);
		atendimento(semEstagio, TipoAtendimentoProfissionalEnum.CONSULTA);
		estagiario(comEstagio);

		EstagiarioHistoricoCabecalhoDto estagiario = estagiarioQuery.execute(comEstagio);
		assertEquals("77777777777", estagiario.getCpf());
		assertEquals("225142", estagiario.getCbo2002());
		assertNull(estagiarioQuery.execute(semEstagio));
	}

	/**
	 * Demands exactly one header and compares origin by id, type, presentation, citizen, turno and
	 * record; a null expectation checks the column is empty.
	 */
	private static void assertHeader(List<HistoricoCabecalho> cabecalhos, OrigemDadosEnum origem, Long tipo,
			HistoricoTipoAtendimentoOrigemEnum apresentacao, String cidadao, Long turno, Long prontuario) {
		assertEquals(1, cabecalhos.size());
		HistoricoCabecalho c = cabecalhos.get(0);
		assertEquals(origem.getId(), c.getCoOrigemAtendimento());
		assertEquals(tipo, c.getCoTipoAtendimento());
		assertEquals(apresentacao, c.getCoTipoApresentacao());
		assertEquals(cidadao, c.getNuCpfCnsCidadao());
		assertEquals(turno, c.getCoTurno());
		assertEquals(prontuario, c.getCoProntuario());
	}

	/**
	 * Random, so headers and citizens from other tests never match the queries here.
	 */
	private static String uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Built anew on each call, so a test that clears the professional CNS changes only its own
	 * form; the CNS 700000000000001 is read back by the first test.
	 */
	private static UnicaLotacaoHeaderTransport header() {
		UnicaLotacaoHeaderTransport header = new UnicaLotacaoHeaderTransport();
		header.setProfissionalCNS("700000000000001");
		header.setCboCodigo_2002("225142");
		header.setCnes("1234567");
		header.setDataAtendimento(DATA);
		return header;
	}

	/**
	 * Only the header and attendance uuid; tests attach the forms they need.
	 */
	private static EsusPecAtendimentoTransport atendimentoPec(String atendProf) {
		EsusPecAtendimentoTransport atendimento = new EsusPecAtendimentoTransport();
		atendimento.setHeader(header());
		atendimento.setUuidAtendimentoProfissional(atendProf);
		return atendimento;
	}

	/**
	 * Wraps the single-lotação header as the principal one of a several-lotação header;
	 * tpCdsOrigem 2, turno 3.
	 */
	private static FichaAvaliacaoElegibilidadeTransport elegibilidade(String cpf) {
		FichaAvaliacaoElegibilidadeTransport elegibilidade = new FichaAvaliacaoElegibilidadeTransport();
		VariasLotacoesHeaderTransport varias = new VariasLotacoesHeaderTransport();
		varias.setLotacaoFormPrincipal(header());
		varias.setDataAtendimento(DATA);
		elegibilidade.setHeaderTransport(varias);
		elegibilidade.setUuidFicha(uuid());
		elegibilidade.setTpCdsOrigem(2);
		elegibilidade.setCpfCidadao(cpf);
		elegibilidade.setTurno(3L);
		return elegibilidade;
	}

	/**
	 * Names the citizen only by CNS; turno 9 is the value the first test expects not to appear in
	 * the header.
	 */
	private static FichaComplementarZikaMicrocefaliaTransport zika(String cns) {
		FichaComplementarZikaMicrocefaliaTransport zika = new FichaComplementarZikaMicrocefaliaTransport();
		zika.setHeaderTransport(header());
		zika.setUuidFicha(uuid());
		zika.setTpCdsOrigem(2);
		zika.setCnsCidadao(cns);
		zika.setTurno(9L);
		return zika;
	}

	private static FichaVacinacaoChildTransport vacina(String cpf, String cns, Long turno) {
		FichaVacinacaoChildTransport child = new FichaVacinacaoChildTransport();
		child.setCpfCidadao(cpf);
		child.setCnsCidadao(cns);
		child.setTurno(turno);
		return child;
	}

	/**
	 * desfecho is always 1 here.
	 */
	private static FichaVisitaDomiciliarChildTransport visitado(String cpf, String cns, Long turno) {
		FichaVisitaDomiciliarChildTransport child = new FichaVisitaDomiciliarChildTransport();
		child.setCpfCidadao(cpf);
		child.setCnsCidadao(cns);
		child.setTurno(turno);
		child.setDesfecho(1L);
		return child;
	}

	/**
	 * Every visit built here has tpCdsOrigem 3.
	 */
	private static FichaVisitaDomiciliarMasterTransport visita(FichaVisitaDomiciliarChildTransport... visitas) {
		FichaVisitaDomiciliarMasterTransport visita = new FichaVisitaDomiciliarMasterTransport();
		visita.setHeaderTransport(header());
		visita.setUuidFicha(uuid());
		visita.setTpCdsOrigem(3);
		visita.setVisitasDomiciliares(Arrays.asList(visitas));
		return visita;
	}

	/** A pending record of the form's thrift payload (or of the bytes given). */
	private Long dado(TipoDadoTranspEnum tipo, Long origem, Object form, boolean validado) throws Exception {
		// A byte array passes through unchanged so a test can store an unreadable payload; any
		// other form is converted to the thrift class of the record type and serialized with the
		// binary protocol.
		byte[] bytes = form instanceof byte[] ? (byte[]) form
				: new TSerializer(new TBinaryProtocol.Factory()).serialize(ThriftPropertyConverter.toThrift(form, tipo.getThriftClass()));
		return tx.execute(status -> {
			TipoDadoTransp tipoDado = new TipoDadoTransp();
			tipoDado.setId(tipo.getId());
			TipoOrigemDadoTransp tipoOrigem = new TipoOrigemDadoTransp();
			tipoOrigem.setId(origem);
			DadoTransp dado = new DadoTransp();
			// merge turns the id-only type and origin objects into managed entities the record can
			// reference.
			dado.setTipoDadoTransporte(em.merge(tipoDado));
			dado.setTipoOrigemDadoTransp(em.merge(tipoOrigem));
			dado.setDadoSerializado(bytes);
			dado.setVersao("8.7.0");
			// The flag that lets a payload failing validation still be processed.
			dado.setValidado(validado);
			em.persist(dado);
			// This id is what mensagem later looks up.
			return dado.getId();
		});
	}

	/** A professional attendance of this uuid on a new record; returns the record's id. */
	private Long atendimento(String uuid, TipoAtendimentoProfissionalEnum tipo) {
		// A new Prontuario and Atendimento per call, so each attendance uuid maps to its own
		// record id, the value tests compare with a header's coProntuario; the attendance type is
		// what post-processing turns into the presentation.
		return tx.execute(status -> {
			TipoAtendimentoProfissional tipoAtend = new TipoAtendimentoProfissional();
			tipoAtend.setId(tipo.getId());
			Prontuario prontuario = new Prontuario();
			em.persist(prontuario);
			Atendimento atendimento = new Atendimento();
			atendimento.setProntuario(prontuario);
			em.persist(atendimento);
			AtendimentoProfissional atendProf = new AtendimentoProfissional();
			atendProf.setUuid(uuid);
			atendProf.setAtendimento(atendimento);
			atendProf.setTipoAtendimentoProfissional(em.merge(tipoAtend));
			em.persist(atendProf);
			return prontuario.getId();
		});
	}

	/** An intern (CPF 77777777777, CBO 225142) on the professional attendance of this uuid. */
	private void estagiario(String atendProf) {
		// Cbo is merged by a fixed id so repeated calls reuse one row, while a new Profissional is
		// persisted each time; the bulk update gives the internship to every attendance with this
		// uuid.
		tx.executeWithoutResult(status -> {
			Profissional profissional = new Profissional();
			profissional.setCpf("77777777777");
			em.persist(profissional);
			Cbo cbo = new Cbo();
			cbo.setId(225142L);
			cbo.setCbo2002("225142");
			cbo = em.merge(cbo);
			Estagio estagio = new Estagio();
			estagio.setProfissional(profissional);
			estagio.setCbo(cbo);
			em.persist(estagio);
			em.createQuery("update AtendimentoProfissional a set a.estagio = :e where a.uuid = :u")
					.setParameter("e", estagio).setParameter("u", atendProf).executeUpdate();
		});
	}

	/**
	 * Writes a header without the job, always with the same professional CNS; pai sets
	 * coHistoricoCabecalhoPai up front, as for a header already grouped.
	 */
	private Long cabecalho(String uuid, OrigemDadosEnum origem, HistoricoTipoAtendimentoOrigemEnum apresentacao, String cidadao, Date data, Long pai) {
		return tx.execute(status -> {
			HistoricoCabecalho c = new HistoricoCabecalho();
			c.setCoUnicoRegistro(uuid);
			c.setCoOrigemAtendimento(origem.getId());
			c.setCoTipoApresentacao(apresentacao);
			c.setNuCpfCnsCidadao(cidadao);
			c.setNuCnsProfissional("700000000000001");
			c.setDtAtendimento(data);
			c.setCoHistoricoCabecalhoPai(pai);
			em.persist(c);
			return c.getId();
		});
	}

	private List<HistoricoCabecalho> cabecalhos(String uuid) {
		// Ordered by id, so list order follows insertion order, which the citizen-order assertions
		// rely on.
		return em.createQuery("select h from HistoricoCabecalho h where h.coUnicoRegistro = :uuid order by h.id", HistoricoCabecalho.class)
				.setParameter("uuid", uuid).getResultList();
	}

	private String mensagem(Long idDadoTransp) {
		// getSingleResult throws unless the record has exactly one processing row, so each
		// asserted record must have been processed once.
		return em.createQuery("select p.mensagem from ProcessamentoHistoricoCds p where p.dadoTransp.id = :id", String.class)
				.setParameter("id", idDadoTransp).getSingleResult();
	}
}
