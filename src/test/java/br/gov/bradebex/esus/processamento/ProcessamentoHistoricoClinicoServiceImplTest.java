/*
 * Runs the clinical-history build against the test database. Each test fills the source tables
 * with plain inserts and runs start through the processor, the service or the FAI service. It then
 * checks four things: the history tables, each source's last-processed position in
 * tb_processamento_historico, the ready flag in tb_status_processamento_historico and the six
 * indexes. limpar runs before every test and leaves sources and history empty. Each test instance
 * draws its own uuid prefix, and every inserted row gets that prefix plus its sequence number, so
 * assertions can pick rows by uuid.
 */
package br.gov.bradebex.esus.processamento;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.bradebex.esus.processamento.historicoclinico.ProcessarHistoricoDadosFaiServiceImpl;
import br.gov.bradebex.esus.processamento.historicoclinico.ResetProcessHistoricoCommand;
import br.gov.bradebex.esus.transport.processor.DadoTransportProcessStart;
import br.gov.bradebex.esus.transport.processor.processors.IDadoTransportProcessStartHistoricoClinico;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
@ActiveProfiles("test")
class ProcessamentoHistoricoClinicoServiceImplTest {

	/** In the order start() runs them: position, source table, its id and uuid columns, history table. */
	private static final String[][] FONTES = {
			{ "PROCEDIMENTOS", "tb_fat_proced_atend_proced", "co_seq_fat_proced_atend_proced", "nu_uuid_ficha", "tb_historico_dados_proced" },
			{ "VACINAS", "tb_fat_vacinacao", "co_seq_fat_vacinacao", "nu_uuid_ficha", "tb_historico_dados_vacina" },
			{ "FAE", "tb_fat_avaliacao_elegibilidade", "co_seq_fat_avaliacao_elegibldd", "nu_uuid_ficha", "tb_historico_dados_fae" },
			{ "EXAMES", "tb_fat_atd_ind_procedimentos", "co_seq_fat_atend_ind_proced", "nu_uuid_ficha", "tb_historico_dados_exames" },
			{ "TAGS", "tb_atend_prof", "co_seq_atend_prof", "co_unico_atend_prof", "tb_historico_dados_tags" },
			{ "FAI", "tb_fat_atd_ind_problemas", "co_seq_fat_atend_ind_problemas", "nu_uuid_ficha", "tb_historico_dados_fai" },
			{ "FAO", "tb_fat_atend_odonto_problemas", "co_seq_fat_atnd_odonto_probl", "nu_uuid_ficha", "tb_historico_dados_fao" },
			{ "FAD", "tb_fat_atendimento_domiciliar", "co_seq_fat_atend_domiciliar", "nu_uuid_ficha", "tb_historico_dados_fad" },
			{ "FCC", "tb_fat_cuidado_compartilhado", "co_seq_fat_cuidado_compartilhd", "nu_uuid_ficha", "tb_historico_dados_fcc" } };
	/**
	 * Index names that start creates and reset drops; the tests count them in pg_indexes,
	 * expecting all six after a build and none after a reset.
	 */
	private static final String INDICES = "('in_histdadosvacina_uuidcpfcns', 'in_histdadosfae_uuid', 'in_histdadostags_unicoreg',"
			+ " 'in_histdadosfao_uuidcpfcns', 'in_histdadosfad_uuidcpfcns', 'in_historicodadosfcc_uuid')";

	@Autowired
	private IDadoTransportProcessStartHistoricoClinico processor;
	@Autowired
	private ProcessamentoHistoricoClinicoServiceImpl service;
	@Autowired
	private ResetProcessHistoricoCommand reset;
	@Autowired
	private ProcessarHistoricoDadosFaiServiceImpl faiService;
	@Autowired
	private JdbcTemplate jdbc;

	private final String uuid = UUID.randomUUID() + "-";

	/** Empty fact tables and history, no index, every position before the first source row still to process. */
	@BeforeEach
	void limpar() {
		StringBuilder fatos = new StringBuilder();
		for (String[] f : FONTES) {
			// tb_atend_prof is left out of the truncate, so rows it already holds survive; the
			// TAGS position is moved past them below instead.
			if (!f[1].equals("tb_atend_prof")) {
				fatos.append(fatos.length() == 0 ? "" : ", ").append(f[1]);
			}
		}
		// RESTART IDENTITY makes the first row inserted into each table take id 1, which the
		// expected positions rely on.
		jdbc.execute("TRUNCATE " + fatos + " RESTART IDENTITY");
		reset.execute();
		// Marks every tb_atend_prof row already present as processed, so the TAGS history only
		// receives rows a test inserts; without this the TAGS count of 3 in the first test would
		// include older rows.
		jdbc.update("UPDATE tb_processamento_historico SET co_ultimo_registro_processado = "
				+ "(SELECT COALESCE(MAX(co_seq_atend_prof), 0) FROM tb_atend_prof) WHERE fonte_dados_historico = 'TAGS'");
	}

	@Test
	void startBuildsEveryTableAndThenAddsOnlyTheNewRows() {
		inserirEmTodas(1, 3);
		// Row 1 of the vaccination source gets an empty CPF, a CNS and a numeric co_dim_tempo; the
		// check below expects the history row to carry the CNS as nu_cpf_cns_cidadao and that day
		// as dt_atendimento.
		jdbc.update("UPDATE tb_fat_vacinacao SET nu_cpf_cidadao = '', nu_cns_cidadao = '700', co_dim_tempo = 20240131 WHERE co_seq_fat_vacinacao = 1");

		processor.startSynchronousProcessing(new DadoTransportProcessStart.DadoTransportProcessNotify());

		for (String[] f : FONTES) {
			assertEquals(3, linhas(f[4]), f[4]);
			assertEquals(ultimoId(f), posicao(f[0]), f[0]);
		}
		assertEquals(6, jdbc.queryForObject("SELECT COUNT(*) FROM pg_indexes WHERE indexname IN " + INDICES, Long.class));
		assertEquals("700 2024-01-31", jdbc.queryForObject(
				"SELECT nu_cpf_cns_cidadao || ' ' || dt_atendimento FROM tb_historico_dados_vacina WHERE nu_uuid_ficha = ?", String.class, uuid + 1));
		assertTrue(pronto());

		// Second run: only VACINAS and TAGS get a fourth row, so only their history grows to 4,
		// while every position still equals its source's highest id.
		inserir(FONTES[1], 4);
		inserir(FONTES[4], 4);
		processor.startSynchronousProcessing(new DadoTransportProcessStart.DadoTransportProcessNotify());

		for (String[] f : FONTES) {
			assertEquals(f == FONTES[1] || f == FONTES[4] ? 4 : 3, linhas(f[4]), f[4]);
			assertEquals(ultimoId(f), posicao(f[0]), f[0]);
		}
	}

	@Test
	void smallBatchesCopyEachRowOnce() {
		for (int i = 1; i <= 5; i++) {
			inserir(FONTES[5], i);
		}
		// With a batch size of 2 the five FAI rows go through in batches of 2, 2 and 1; the
		// distinct-uuid count and the row count together show no row was copied twice or skipped.
		// The field is restored in finally because the bean is shared by every test in the Spring
		// context.
		ReflectionTestUtils.setField(faiService, "processamentoBatchSize", 2L);
		try {
			faiService.start();
		} finally {
			ReflectionTestUtils.setField(faiService, "processamentoBatchSize", 100000L);
		}
		assertEquals(5, jdbc.queryForObject("SELECT COUNT(DISTINCT nu_uuid_ficha) FROM tb_historico_dados_fai", Long.class));
		assertEquals(5, linhas("tb_historico_dados_fai"));
		assertEquals(5, posicao("FAI"));
	}

	@Test
	void withNothingToProcessStartChangesNoTableAndEndsReady() {
		// With no inserted rows every history table stays empty, each position stays at its source
		// maximum (0 for the truncated tables, the value limpar set for TAGS) and the flag still
		// ends true.
		service.start();

		for (String[] f : FONTES) {
			assertEquals(0, linhas(f[4]), f[4]);
			assertEquals(ultimoId(f), posicao(f[0]), f[0]);
		}
		assertTrue(pronto());
	}

	@Test
	void deleteByUuidsRemovesTheRowsOfTheGivenUuidsFromEveryTable() {
		inserirEmTodas(1, 3);
		service.start();

		// Only uuid 2 is left in every history table; the TAGS history keys its rows by
		// co_unico_registro rather than nu_uuid_ficha.
		service.deleteByUuids(List.of(uuid + 1, uuid + 3));

		for (String[] f : FONTES) {
			String coluna = f[0].equals("TAGS") ? "co_unico_registro" : "nu_uuid_ficha";
			assertEquals(List.of(uuid + 2), jdbc.queryForList("SELECT " + coluna + " FROM " + f[4], String.class), f[4]);
		}
	}

	@Test
	void resetEmptiesTablesDropsIndexesAndRewindsAndTheNextStartRebuilds() {
		inserirEmTodas(1, 2);
		service.start();

		service.resetProcessamentoHistorico();

		assertFalse(pronto());
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pg_indexes WHERE indexname IN " + INDICES, Long.class));
		for (String[] f : FONTES) {
			assertEquals(0, linhas(f[4]), f[4]);
			// After reset each position is one below the smallest source id, e.g. 0 for ids 1 and
			// 2; for TAGS the minimum also covers older rows, so the next start copies all of
			// tb_atend_prof and the count comparison below includes them.
			long primeiro = jdbc.queryForObject("SELECT MIN(" + f[2] + ") FROM " + f[1], Long.class);
			assertEquals(primeiro - 1, posicao(f[0]), f[0]);
		}

		service.start();

		assertTrue(pronto());
		for (String[] f : FONTES) {
			assertEquals(linhas(f[1]), linhas(f[4]), f[4]);
		}
	}

	@Test
	void aFailingSourceLeavesTheFlagFalseAndTheLaterTablesUntouched() {
		inserirEmTodas(1, 2);
		// Row 2 of the EXAMES source gets a co_dim_tempo with month 13, which makes that source
		// fail during start.
		jdbc.update("UPDATE tb_fat_atd_ind_procedimentos SET co_dim_tempo = 20241399 WHERE co_seq_fat_atend_ind_proced = 2");

		service.start();

		assertFalse(pronto());
		for (int i = 0; i < FONTES.length; i++) {
			String[] f = FONTES[i];
			// Sources before EXAMES (i < 3) are fully copied and positioned; EXAMES ends with no
			// rows, not even row 1, and nothing after it runs, so their positions stay 0 and TAGS
			// stays where limpar put it, two below its new maximum.
			assertEquals(i < 3 ? 2 : 0, linhas(f[4]), f[4]);
			assertEquals(i < 3 ? ultimoId(f) : i == 4 ? ultimoId(f) - 2 : 0, posicao(f[0]), f[0]);
		}
	}

	private void inserirEmTodas(int de, int ate) {
		for (String[] f : FONTES) {
			for (int i = de; i <= ate; i++) {
				inserir(f, i);
			}
		}
	}

	private void inserir(String[] fonte, int i) {
		// Only the uuid column is given; every other column takes its table default.
		jdbc.update("INSERT INTO " + fonte[1] + " (" + fonte[3] + ") VALUES (?)", uuid + i);
	}

	private long linhas(String tabela) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + tabela, Long.class);
	}

	private long ultimoId(String[] fonte) {
		// COALESCE gives 0 for an empty table, the position of a source that has never had a row.
		return jdbc.queryForObject("SELECT COALESCE(MAX(" + fonte[2] + "), 0) FROM " + fonte[1], Long.class);
	}

	private long posicao(String fonte) {
		return jdbc.queryForObject("SELECT co_ultimo_registro_processado FROM tb_processamento_historico WHERE fonte_dados_historico = ?",
				Long.class, fonte);
	}

	private boolean pronto() {
		return jdbc.queryForObject("SELECT st_processado FROM tb_status_processamento_historico", Boolean.class);
	}
}
