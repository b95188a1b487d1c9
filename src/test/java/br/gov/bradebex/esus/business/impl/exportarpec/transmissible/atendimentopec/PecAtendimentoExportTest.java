/*
 * Runs PEC professional attendances end to end. Each test writes entities through
 * PecAtendimentoDados in one transaction, then loads them in another with the 8.7.0 loader, the
 * registry, the converter, the pending-attendance service or the transmission service. It then
 * checks which fichas the transport carries and how the EnvioRnds rows and the sent flag change.
 * The fichas chosen depend on the attendance type and the lotação's CBO, so tests pair each type
 * with different CBO codes. Values leave the writer lambdas through arrays, and loading failures
 * come out of chamar as CompletionException.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec;

import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.CONSULTA;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.OBSERVACAO;
import static br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum.VACINACAO;
import static br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum.ENVIADO_CENTRALIZADOR;
import static br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum.PENDENTE;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum.VACINA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v850.V850PecTransmissibleLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v870.V870EsusPecAtendimentoEntity2ThriftConvertibleImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v870.V870PecTransmissibleLoader;
import br.gov.bradebex.esus.cds.transport.dto.atendimentodomiciliar.FichaAtendimentoDomiciliarChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico.FichaAtendimentoOdontologicoChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.VacinaRowTransport;
import br.gov.bradebex.esus.cds.transport.generated.converter.EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.transport.generated.converter.ThriftPropertyConverter;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v630.dto.procedimento.V630FichaProcedimentoChildTransport;
import br.gov.bradebex.esus.cds.v860.transport.dto.pec.V860EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtencaoDomiciliarDestino;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtencaoDomiciliarModalidade;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtencaoDomiciliarQuestao;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtencaoDomiciliarResposta;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliarQuestao;
import br.gov.bradebex.esus.model.atencaodomiciliar.TipoElegivel;
import br.gov.bradebex.esus.model.atencaodomiciliar.TipoMotivoInegibilidade;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.CdsConduta;
import br.gov.bradebex.esus.model.res.ClassificacaoRiscoEncaminhamento;
import br.gov.bradebex.esus.model.res.CondutaEncaminhamento;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.EspecialidadeSisreg;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacaoCiapCid;
import br.gov.bradebex.esus.model.res.EvolucaoPlano;
import br.gov.bradebex.esus.model.res.EvolucaoPlanoCiap;
import br.gov.bradebex.esus.model.res.MarcadorConsumoAlimentar;
import br.gov.bradebex.esus.model.res.MarcadorConsumoAlimentarResposta;
import br.gov.bradebex.esus.model.res.Medicao;
import br.gov.bradebex.esus.model.res.ReceitaMedicamento;
import br.gov.bradebex.esus.model.res.odonto.AtendimentoProfissionalOdonto;
import br.gov.bradebex.esus.model.res.odonto.TipoConsultaOdonto;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.EvolucaoOdontologica;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.ParteBucal;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.TipoParteBucal;
import br.gov.bradebex.esus.transport.transmissible.TransmissaoService;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleDto;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderRegistry;
import br.ufsc.bridge.pec.model.cid10.Cid10;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.configuracao.EnvioRnds;
import br.ufsc.bridge.pec.model.enums.CondicaoMaternalEnum;
import br.ufsc.bridge.pec.model.enums.SituacaoProblemaEnum;
import br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum;
import br.ufsc.bridge.pec.model.loteimuno.ImunobiologicoFabricante;
import br.ufsc.bridge.pec.model.loteimuno.ImunobiologicoLote;
import br.ufsc.bridge.pec.model.vacinacao.Imunobiologico;
import br.ufsc.bridge.pec.model.vacinacao.RegistroVacinacao;
import br.ufsc.bridge.pec.model.vacinacao.TipoRegistroVacinacao;
import br.ufsc.bridge.pec.model.vacinacao.Vacinacao;

import centralizador.Centralizador;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@ActiveProfiles("test")
class PecAtendimentoExportTest {

	/**
	 * CBO codes for the lotações. Together with the attendance type, they decide which fichas are
	 * sent.
	 */
	private static final String MEDICO = "225142";
	private static final String DENTISTA = "223208";

	/**
	 * Loader for the 8.7.0 layout, returning the current EsusPecAtendimentoTransport.
	 */
	@Autowired
	private V870PecTransmissibleLoader loader;
	/**
	 * Produces the serialized Thrift bytes of an attendance. The first test shows that it also
	 * marks the attendance's RNDS rows.
	 */
	@Autowired
	private V870EsusPecAtendimentoEntity2ThriftConvertibleImpl conversor;
	/**
	 * Maps a loader kind and a layout version to a loader.
	 */
	@Autowired
	private TransmissibleLoaderRegistry registry;
	/**
	 * Finds unsent attendances by uuid and marks attendances as sent.
	 */
	@Autowired
	private EsusPecAtendimentoTransmissibleImpl pendentes;
	/**
	 * Runs a whole transmission pass. The send tests overwrite its url and versao fields by
	 * reflection.
	 */
	@Autowired
	private TransmissaoService transmissao;
	@Autowired
	private TransactionTemplate tx;
	@PersistenceContext
	private EntityManager em;

	@Test
	void consultaSendsTheIndividualFormWithItsRowsAndReadsBackFromItsThrift() throws Exception {
		// Filled inside the writer lambda, because a lambda cannot assign to a local variable but
		// can set an array element.
		EnvioRnds[] rnds = new EnvioRnds[3];
		AtendimentoProfissional ap = dados(d -> {
			AtendimentoProfissional a = d.atendimento(CONSULTA, MEDICO, d.cidadao());
			// The DUM is seventy days, ten whole weeks, before INICIO, which matches the expected
			// gestational age of 10.
			a.setMedicoes(List.of(d.persist(medicao(70.5, LocalDate.of(2025, 12, 30)))));
			// An active W78 problem. The pregnancy test shows the gestational age is sent only
			// while such an evolution is active.
			d.problema(a, "W78", 78L, SituacaoProblemaEnum.ATIVO);
			// One exam requested in this attendance and one with its result recorded here.
			d.exame("0202010473", a, null, null);
			d.exame("0202031110", null, a, "reagente");
			ReceitaMedicamento receita = new ReceitaMedicamento();
			receita.setAtendimentoProfissional(a);
			receita.setCodigoCatmat("BR0267686");
			receita.setDoseFrequenciaTipo(2L);
			receita.setDoseFrequenciaQuantidade(8);
			receita.setDoseFrequenciaUnidadeMedida(3L);
			d.persist(receita);
			// Reference rows are fetched or created and then configured, so the referral's
			// specialty points at a conduct whose referral type is CdsConduta 9.
			CondutaEncaminhamento conduta = d.lookup(CondutaEncaminhamento.class, 1L);
			conduta.setTipoEncaminhamento(d.lookup(CdsConduta.class, 9L));
			EspecialidadeSisreg especialidade = d.lookup(EspecialidadeSisreg.class, 15L);
			especialidade.setCdsConduta(conduta);
			Encaminhamento encaminhamento = new Encaminhamento();
			encaminhamento.setEspecialidadeSisreg(especialidade);
			encaminhamento.setClassificacaoRiscoEncaminhamento(d.lookup(ClassificacaoRiscoEncaminhamento.class, 2L));
			a.setEncaminhamentos(List.of(d.persist(encaminhamento)));
			// Conduct 1 on the attendance plus conduct 9 through the referral's specialty give the
			// expected pair {1, 9}.
			a.setConduta(Set.of(d.lookup(CdsConduta.class, 1L)));
			// A vaccine given in this attendance, not as history, so the vaccination form travels
			// with the individual form.
			RegistroVacinacao vacina = vacina(d, a, false);
			// The ATENDIMENTO_INDIVIDUAL and PRESCRICAO_MEDICAMENTO rows have no source row, while
			// the VACINA row names the vaccine record.
			rnds[0] = d.rnds(a, ATENDIMENTO_INDIVIDUAL, null);
			rnds[1] = d.rnds(a, PRESCRICAO_MEDICAMENTO, null);
			rnds[2] = d.rnds(a, VACINA, vacina.getId());
			return a;
		});

		// getThrift runs inside a transaction, and any checked exception from it leaves through
		// chamar.
		byte[] bytes = tx.execute(s -> chamar(() -> conversor.getThrift(ap.getId())));
		EsusPecAtendimentoThrift thrift = new EsusPecAtendimentoThrift();
		new TDeserializer(new TBinaryProtocol.Factory()).deserialize(thrift, bytes);
		// Loading and converting must produce the same Thrift as getThrift, so both paths read the
		// attendance alike.
		assertEquals(new EsusPecAtendimentoTransport2Thrift().convert(carregar(ap)), thrift);
		// Reads the fields back from the deserialized Thrift, so the assertions check the bytes
		// that are actually sent.
		EsusPecAtendimentoTransport t = ThriftPropertyConverter.toTransport(thrift, EsusPecAtendimentoTransport.class);

		assertEquals(ap.getUuid(), t.getUuidAtendimentoProfissional());
		assertEquals("98765432100", t.getCpfCidadao());
		assertEquals("2345678", t.getHeader().getCnes());
		assertEquals("4205407", t.getHeader().getCodigoIbgeMunicipio());
		FichaAtendimentoIndividualChildTransport fai = t.getFichaAtendimentoIndividual().getAtendimentosIndividuais().get(0);
		assertEquals("0000123456", t.getFichaAtendimentoIndividual().getHeaderTransport().getLotacaoFormPrincipal().getIne());
		assertEquals(5L, fai.getTipoAtendimento());
		assertEquals(1L, fai.getTurno());
		assertEquals(70.5, fai.getMedicoes().getPeso());
		assertTrue(fai.getVacinaEmDia());
		assertEquals(10, fai.getIdadeGestacional());
		assertEquals("W78", fai.getProblemasCondicoes().get(0).getCiap());
		// The ATIVO problem is expected to be sent with situation code 0.
		assertEquals(0L, fai.getProblemasCondicoes().get(0).getSituacao());
		Map<String, List<Long>> exames = fai.getExame().stream().collect(Collectors.toMap(OutrosSiaTransport::getCodigoExame, OutrosSiaTransport::getSolicitadoAvaliado));
		// solicitadoAvaliado is expected to be 1 for the exam requested here and 2 for the one
		// whose result is recorded here.
		assertEquals(Map.of("0202010473", List.of(1L), "0202031110", List.of(2L)), exames);
		assertEquals("reagente", fai.getResultadosExames().get(0).getResultadoExame());
		assertEquals("BR0267686", fai.getMedicamentos().get(0).getCodigoCatmat());
		// The prescription sets a quantity of 8, yet the ficha is expected to carry none.
		assertNull(fai.getMedicamentos().get(0).getDoseFrequenciaQuantidade());
		assertEquals(15L, fai.getEncaminhamentos().get(0).getEspecialidade());
		assertEquals(2L, fai.getEncaminhamentos().get(0).getClassificacaoRisco());
		assertEquals(Set.of(1L, 9L), Set.copyOf(fai.getCondutas()));
		// The ficha carries the idUnicoRnds of the attendance's own row, not a new one.
		assertEquals(rnds[0].getIdUnicoRnds(), fai.getUuidRnds());
		assertFalse(fai.getFicouEmObservacao());
		VacinaRowTransport vacina = t.getFichaVacinacao().getVacinacoes().get(0).getVacinas().get(0);
		assertEquals(42L, vacina.getImunobiologico());
		assertEquals("L123", vacina.getLote());
		assertEquals("Fabricante", vacina.getFabricante());
		assertEquals(rnds[2].getIdUnicoRnds(), vacina.getUuidRnds());
		// GESTANTE is expected to be sent as code 1.
		assertEquals(1L, t.getFichaVacinacao().getVacinacoes().get(0).getCondicaoMaternal());
		assertNull(t.getFichaProcedimentos());
		assertNull(t.getFichaComplementarZikaMicrocefalia());
		// After getThrift, the rows of all three kinds are expected to be ENVIADO_CENTRALIZADOR.
		for (EnvioRnds envio : rnds) {
			assertEquals(ENVIADO_CENTRALIZADOR, status(envio));
		}
	}

	@Test
	void pregnancyCountsOnlyWhileTheLatestW78EvolutionUpToTheAttendanceIsActive() throws Exception {
		AtendimentoProfissional[] aps = new AtendimentoProfissional[2];
		dados(d -> {
			// Both attendances share one record, so the problem and all its evolutions belong to
			// both.
			aps[0] = d.atendimento(CONSULTA, MEDICO, d.cidadao());
			aps[0].setMedicoes(List.of(d.persist(medicao(60.0, LocalDate.of(2025, 12, 30)))));
			Long problema = d.problema(aps[0], "W78", 78L, SituacaoProblemaEnum.ATIVO);
			aps[1] = d.atendimento(CONSULTA, MEDICO, aps[0].getAtendimento().getProntuario());
			aps[1].setMedicoes(List.of(d.persist(medicao(60.0, LocalDate.of(2025, 12, 30)))));
			// The second attendance moves the same problem to RESOLVIDO, using the code returned
			// by problema.
			d.evolucao(aps[1], problema, SituacaoProblemaEnum.RESOLVIDO);
			return null;
		});

		// For the first attendance, its own ATIVO evolution is the latest, so gestational age 10
		// is sent.
		assertEquals(10, fai(carregar(aps[0])).getIdadeGestacional());
		FichaAtendimentoIndividualChildTransport depois = fai(carregar(aps[1]));
		// The latest evolution up to the second attendance is RESOLVIDO, so no gestational age is
		// sent, while the DUM from the measurement still is.
		assertNull(depois.getIdadeGestacional());
		assertNotNull(depois.getDumDaGestante());
	}

	@Test
	void odontologicoCountsTheDentalProceduresAndMarksOnlyThePrescription() throws Exception {
		EnvioRnds[] rnds = new EnvioRnds[2];
		AtendimentoProfissional ap = dados(d -> {
			AtendimentoProfissional a = d.atendimento(ATENDIMENTO_ODONTOLOGICO, DENTISTA, d.cidadao());
			AtendimentoProfissionalOdonto odonto = new AtendimentoProfissionalOdonto();
			odonto.setAtendimentoProfissional(a);
			odonto.setTipoConsultaOdonto(d.lookup(TipoConsultaOdonto.class, 2L));
			// Empty sets rather than null for the supply and conduct collections.
			odonto.setCdsTipoFornecimOdonto(Set.of());
			odonto.setTipoConduta(Set.of());
			d.persist(odonto);
			EvolucaoOdontologica evolucao = new EvolucaoOdontologica();
			evolucao.setAtendimentoProfissionalOdonto(odonto);
			evolucao.setTipoParteBucal(d.lookup(TipoParteBucal.class, 2L));
			// The same procedure code appears in the evolution, over two mouth parts, and once
			// more as a performed procedure.
			evolucao.setProcedimentos(Set.of(d.procedimento("0307030059", 3)));
			evolucao.setPartesBucais(Set.of(d.lookup(ParteBucal.class, 1L), d.lookup(ParteBucal.class, 2L)));
			d.persist(evolucao);
			d.procedimentoRealizado(a, "0307030059");
			rnds[0] = d.rnds(a, ATENDIMENTO_INDIVIDUAL, null);
			rnds[1] = d.rnds(a, PRESCRICAO_MEDICAMENTO, null);
			return a;
		});

		EsusPecAtendimentoTransport t = carregar(ap);

		FichaAtendimentoOdontologicoChildTransport odonto = t.getFichaAtendimentoOdontologico().getAtendimentosOdontologicos().get(0);
		assertEquals("0307030059", odonto.getProcedimentosRealizados().get(0).getCoMsProcedimento());
		// The expected 3 matches the evolution's two mouth parts plus the one performed row.
		assertEquals(3, odonto.getProcedimentosRealizados().get(0).getQuantidade());
		assertEquals(List.of(2L), odonto.getTiposConsultaOdonto());
		assertEquals(5L, odonto.getTipoAtendimento());
		assertFalse(odonto.getGestante());
		// A dental attendance sends no individual form, so its ATENDIMENTO_INDIVIDUAL row stays
		// PENDENTE while the prescription row is marked.
		assertNull(t.getFichaAtendimentoIndividual());
		assertEquals(PENDENTE, status(rnds[0]));
		assertEquals(ENVIADO_CENTRALIZADOR, status(rnds[1]));
	}

	@Test
	void escutaInicialGoesToTheDentalFormForADentalCboAndToTheIndividualFormOnlyForAHigherEducationCbo() throws Exception {
		AtendimentoProfissional[] aps = new AtendimentoProfissional[3];
		EnvioRnds[] rnds = new EnvioRnds[3];
		dados(d -> {
			// One lotação per CBO. The variable names below tell which is which.
			String[] cbos = { "322405", "223505", "322205" };
			// Each attendance gets its own citizen and its own ATENDIMENTO_INDIVIDUAL row.
			for (int i = 0; i < 3; i++) {
				aps[i] = d.atendimento(ESCUTA_INICIAL, cbos[i], d.cidadao());
				rnds[i] = d.rnds(aps[i], ATENDIMENTO_INDIVIDUAL, null);
			}
			return null;
		});

		EsusPecAtendimentoTransport tecnicoBucal = carregar(aps[0]);
		// The dental route: type 4 on the dental form and no procedures form.
		assertEquals(4L, tecnicoBucal.getFichaAtendimentoOdontologico().getAtendimentosOdontologicos().get(0).getTipoAtendimento());
		assertNull(tecnicoBucal.getFichaProcedimentos());
		EsusPecAtendimentoTransport enfermeiro = carregar(aps[1]);
		// The individual form with type 4, plus a procedures form flagged as initial listening.
		assertEquals(4L, fai(enfermeiro).getTipoAtendimento());
		assertTrue(enfermeiro.getFichaProcedimentos().getAtendProcedimentos().get(0).getStatusEscutaInicialOrientacao());
		EsusPecAtendimentoTransport tecnicoEnfermagem = carregar(aps[2]);
		// Neither clinical form is sent, only the procedures form.
		assertNull(tecnicoEnfermagem.getFichaAtendimentoIndividual());
		assertNull(tecnicoEnfermagem.getFichaAtendimentoOdontologico());
		assertTrue(tecnicoEnfermagem.getFichaProcedimentos().getAtendProcedimentos().get(0).getStatusEscutaInicialOrientacao());
		// Only the attendance that sent the individual form has its row marked.
		assertEquals(PENDENTE, status(rnds[0]));
		assertEquals(ENVIADO_CENTRALIZADOR, status(rnds[1]));
		assertEquals(PENDENTE, status(rnds[2]));
	}

	@Test
	void domiciliarSendsTheHomeCareFormAndTheDeviceAndFailsWithItsUuidWithoutACitizen() throws Exception {
		EnvioRnds[] rnds = new EnvioRnds[1];
		AtendimentoProfissional[] aps = new AtendimentoProfissional[2];
		dados(d -> {
			aps[0] = d.atendimento(ATENDIMENTO_DOMICILIAR, MEDICO, d.cidadao());
			// The modality 1 and the device fields both come from atencaoDomiciliar.
			AtendimentoProfissionalAtencaoDomiciliar ad = atencaoDomiciliar(d, aps[0], 1L);
			ad.setDestino(d.lookup(AtencaoDomiciliarDestino.class, 3L));
			AtencaoDomiciliarQuestao questao = new AtencaoDomiciliarQuestao();
			// The question and the answer are linked only by the shared code 500, not by an entity
			// reference.
			questao.setCoUnicoAdQuestao(500L);
			questao.setSituacaoPresente(7L);
			questao.setStatus(1L);
			d.persist(questao);
			AtencaoDomiciliarResposta resposta = new AtencaoDomiciliarResposta();
			resposta.setCoUnicoAdQuestao(500L);
			resposta.setAtendimentoProfissionalAD(ad);
			d.persist(resposta);
			d.procedimentoRealizado(aps[0], "0301050082");
			rnds[0] = d.rnds(aps[0], ATENDIMENTO_INDIVIDUAL, null);
			// The cast selects the Cidadao overload, which builds a record with no citizen. A bare
			// null would be ambiguous between the two overloads.
			aps[1] = d.atendimento(ATENDIMENTO_DOMICILIAR, MEDICO, (Cidadao) null);
			atencaoDomiciliar(d, aps[1], 1L);
			return null;
		});

		EsusPecAtendimentoTransport t = carregar(aps[0]);

		FichaAtendimentoDomiciliarChildTransport ad = t.getFichaAtendimentoDomiciliar().getAtendimentosDomiciliares().get(0);
		assertEquals(1L, ad.getAtencaoDomiciliarModalidade());
		assertEquals(3L, ad.getCondutaDesfecho());
		// Condition 7 of the answered question becomes the evaluated condition.
		assertEquals(List.of(7L), ad.getCondicoesAvaliadas());
		assertEquals(List.of("0301050082"), ad.getProcedimentos());
		// The CNS of the citizen built by PecAtendimentoDados.cidadao.
		assertEquals("898000000000002", ad.getCnsCidadao());
		assertEquals("Modelo A", t.getAdAndroid().getModeloDispositivo());
		// The home-care form leaves the ATENDIMENTO_INDIVIDUAL row unmarked.
		assertEquals(PENDENTE, status(rnds[0]));
		// Loading the attendance without a citizen fails. chamar wraps the failure, and its
		// message names the attendance uuid.
		CompletionException erro = assertThrows(CompletionException.class, () -> carregar(aps[1]));
		assertTrue(erro.getCause().getMessage().contains(aps[1].getUuid()));
	}

	@Test
	void elegibilidadeSendsTheConclusionOfAnEligibleAndOfAnIneligibleCitizen() throws Exception {
		AtendimentoProfissional[] aps = new AtendimentoProfissional[2];
		dados(d -> {
			aps[0] = d.atendimento(AVALIACAO_ELEGIBILIDADE, MEDICO, d.cidadao());
			// Both attendances use modality 2, yet the ineligible one is expected to be sent as 4.
			AtendimentoProfissionalAtencaoDomiciliar elegivel = atencaoDomiciliar(d, aps[0], 2L);
			elegivel.setElegivel(true);
			elegivel.setTipoElegivel(d.lookup(TipoElegivel.class, 1L));
			Cid10 cid = d.lookup(Cid10.class, 9001L);
			cid.setCodigoCid10("I10");
			elegivel.setCid10Principal(cid);
			// Only the question with status 1 is expected among the evaluated conditions, so
			// situation 10 is sent and 11 is not.
			elegivel.setQuestoesElegibilidade(List.of(d.persist(questao(1L, 10L)), d.persist(questao(0L, 11L))));
			aps[1] = d.atendimento(AVALIACAO_ELEGIBILIDADE, MEDICO, d.cidadao());
			AtendimentoProfissionalAtencaoDomiciliar inelegivel = atencaoDomiciliar(d, aps[1], 2L);
			inelegivel.setElegivel(false);
			// Two reasons, expected in the same order in the ineligible conclusion.
			inelegivel.setMotivosInegibilidade(List.of(d.lookup(TipoMotivoInegibilidade.class, 1L), d.lookup(TipoMotivoInegibilidade.class, 3L)));
			return null;
		});

		EsusPecAtendimentoTransport eligible = carregar(aps[0]);
		FichaAvaliacaoElegibilidadeTransport ficha = eligible.getFichaAvaliacaoElegibilidade();
		assertEquals("Maria da Silva", ficha.getNomeCidadao());
		assertEquals(1L, ficha.getConclusaoDestinoElegivel());
		assertEquals(2L, ficha.getAtencaoDomiciliarModalidade());
		assertEquals(List.of(10L), ficha.getCondicoesAvaliadas());
		assertEquals("I10", ficha.getCid10Principal());
		// The device fields travel in the AD Android part of the transport, not in the ficha.
		assertEquals("Fabricante A", eligible.getAdAndroid().getFabricanteDispositivo());
		FichaAvaliacaoElegibilidadeTransport inelegivel = carregar(aps[1]).getFichaAvaliacaoElegibilidade();
		assertEquals(List.of(1L, 3L), inelegivel.getConclusaoDestinoInelegivel());
		assertEquals(4L, inelegivel.getAtencaoDomiciliarModalidade());
		assertNull(inelegivel.getConclusaoDestinoElegivel());
	}

	@Test
	void procedimentoAndObservacaoSendTheProceduresFormWithThePlanProceduresAndMeasurements() throws Exception {
		AtendimentoProfissional[] aps = new AtendimentoProfissional[2];
		dados(d -> {
			aps[0] = d.atendimento(ATENDIMENTO_PROCEDIMENTO, MEDICO, d.cidadao());
			d.procedimentoRealizado(aps[0], "0301100039");
			// The DUM is null, since only the weight matters here.
			aps[0].setMedicoes(List.of(d.persist(medicao(64.0, null))));
			EvolucaoPlanoCiap ciap = new EvolucaoPlanoCiap();
			ciap.setProcedimento(d.procedimento("0301040079", 3));
			EvolucaoPlano plano = new EvolucaoPlano();
			// The plan shares the attendance's id, which is what ties it to that attendance.
			plano.setId(aps[0].getId());
			plano.setCiaps(List.of(d.persist(ciap)));
			d.persist(plano);
			aps[1] = d.atendimento(OBSERVACAO, MEDICO, d.cidadao());
			return null;
		});

		V630FichaProcedimentoChildTransport procedimento = carregar(aps[0]).getFichaProcedimentos().getAtendProcedimentos().get(0);
		// The performed procedure comes first, then the plan's procedure.
		assertEquals(List.of("0301100039", "0301040079"), procedimento.getProcedimentos());
		assertEquals(64.0, procedimento.getMedicoes().getPeso());
		// The attendance location with id 1, looked up in PecAtendimentoDados.atendimento.
		assertEquals(1L, procedimento.getLocalAtendimento());
		// An observation takes this branch even without a procedure, where the last branch would send no procedure form.
		EsusPecAtendimentoTransport observacao = carregar(aps[1]);
		assertEquals(List.of(), observacao.getFichaProcedimentos().getAtendProcedimentos().get(0).getProcedimentos());
		assertNull(observacao.getFichaAtendimentoIndividual());
	}

	@Test
	void vacinacaoOfHistorySendsOnlyTheVaccinationFormAndMarksTheVaccine() throws Exception {
		EnvioRnds[] rnds = new EnvioRnds[1];
		AtendimentoProfissional ap = dados(d -> {
			AtendimentoProfissional a = d.atendimento(VACINACAO, MEDICO, d.cidadao());
			// The attendance is flagged as history, and its vaccine row is marked as an earlier
			// record.
			a.setStRegistroHistorico(true);
			rnds[0] = d.rnds(a, VACINA, vacina(d, a, true).getId());
			return a;
		});

		EsusPecAtendimentoTransport t = carregar(ap);

		VacinaRowTransport vacina = t.getFichaVacinacao().getVacinacoes().get(0).getVacinas().get(0);
		assertTrue(vacina.getStRegistroAnterior());
		// Expected as the epoch millis of noon on the application day in the default zone, not
		// midnight.
		assertEquals(PecAtendimentoDados.date(LocalDate.of(2026, 3, 10).atTime(12, 0)).getTime(), vacina.getDataRegistroAnterior());
		assertNull(t.getFichaAtendimentoIndividual());
		assertNull(t.getFichaProcedimentos());
		// The VACINA row is marked even though the vaccination form is the only one sent.
		assertEquals(ENVIADO_CENTRALIZADOR, status(rnds[0]));
	}

	@Test
	void microcephalyWithASpecificExamResultAddsTheZikaForm() throws Exception {
		AtendimentoProfissional[] aps = new AtendimentoProfissional[2];
		dados(d -> {
			// Two attendances, each with a microcephaly CID10 evaluation.
			for (int i = 0; i < 2; i++) {
				aps[i] = d.atendimento(CONSULTA, MEDICO, d.cidadao());
				EvolucaoAvaliacaoCiapCid avaliacao = new EvolucaoAvaliacaoCiapCid();
				avaliacao.setAtendimentoProfissional(aps[i]);
				// The CID10 row id comes from the PuericulturaGestacaoCiapCidEnum constant rather
				// than from a literal.
				Cid10 microcefalia = d.lookup(Cid10.class, PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA);
				microcefalia.setCodigoCid10("Q02");
				avaliacao.setCid10(microcefalia);
				d.persist(avaliacao);
			}
			// Only the first attendance gets an exam result, and only it is expected to get the
			// Zika form.
			d.exame("0205020054", null, aps[0], "alterado");
			return null;
		});

		EsusPecAtendimentoTransport zika = carregar(aps[0]);
		// The form's uuid is the professional attendance's uuid.
		assertEquals(aps[0].getUuid(), zika.getFichaComplementarZikaMicrocefalia().getUuidFicha());
		assertEquals("98765432100", zika.getFichaComplementarZikaMicrocefalia().getCpfCidadao());
		assertEquals("alterado", zika.getFichaComplementarZikaMicrocefalia().getResultadosExames().get(0).getResultadoExame());
		assertNull(carregar(aps[1]).getFichaComplementarZikaMicrocefalia());
	}

	@Test
	void aFoodIntakeMarkerAddsTheFoodIntakeForm() throws Exception {
		AtendimentoProfissional ap = dados(d -> {
			AtendimentoProfissional a = d.atendimento(ATENDIMENTO_PROCEDIMENTO, MEDICO, d.cidadao());
			MarcadorConsumoAlimentarResposta resposta = new MarcadorConsumoAlimentarResposta();
			resposta.setPergunta(3L);
			resposta.setResposta(1L);
			MarcadorConsumoAlimentar marcador = new MarcadorConsumoAlimentar();
			// One answer: question 3 with answer 1.
			marcador.setRespostas(List.of(d.persist(resposta)));
			a.setMarcadorConsumoAlimentar(d.persist(marcador));
			return a;
		});

		EsusPecAtendimentoTransport t = carregar(ap);

		// The food-intake form takes the attendance uuid and carries the unit's CNES in its
		// header.
		assertEquals(ap.getUuid(), t.getFichaConsumoAlimentar().getUuidFicha());
		assertEquals("2345678", t.getFichaConsumoAlimentar().getHeaderTransport().getCnes());
		assertEquals(3L, t.getFichaConsumoAlimentar().getRespostas().get(0).getPergunta());
		assertEquals(1L, t.getFichaConsumoAlimentar().getRespostas().get(0).getResposta());
		// The procedure attendance still sends its procedures form alongside the food-intake form.
		assertNotNull(t.getFichaProcedimentos());
	}

	@Test
	void layout860GoesThroughTheV850Loader() throws Exception {
		AtendimentoProfissional ap = dados(d -> d.atendimento(CONSULTA, MEDICO, d.cidadao()));

		// Loaded through the registry for layout 8.6.0, which gives a V860 transport.
		Object t = tx.execute(s -> chamar(() -> registry.getLoader(TransmissibleLoaderEnum.PEC_ATENDIMENTO, "8.6.0").load(ap.getId())));

		// Version 8.5.0 maps to the V850 loader, the one the test name says serves 8.6.0.
		assertInstanceOf(V850PecTransmissibleLoader.class, registry.getLoader(TransmissibleLoaderEnum.PEC_ATENDIMENTO, "8.5.0"));
		assertEquals(5L, fai((V860EsusPecAtendimentoTransport) t).getTipoAtendimento());
	}

	@Test
	void loadNotEnviadoFindsAPendingAttendanceAndNothingOnceSent() {
		AtendimentoProfissional ap = dados(d -> d.atendimento(CONSULTA, MEDICO, d.cidadao()));

		// Returns the attendance id together with the unit's CNES, the team's INE and the
		// municipality's IBGE code.
		TransmissibleDto pendente = pendentes.loadNotEnviado(ap.getUuid());
		assertEquals(ap.getId(), pendente.getIdDado());
		assertEquals("2345678", pendente.getCnes());
		assertEquals("0000123456", pendente.getIne());
		assertEquals("4205407", pendente.getIbge());
		// updateEnviado runs in a transaction. Afterwards the uuid is no longer found as pending.
		tx.executeWithoutResult(s -> pendentes.updateEnviado(List.of(ap.getId())));
		assertNull(pendentes.loadNotEnviado(ap.getUuid()));
	}

	@Test
	void thePassSendsTheAttendancesAndLeavesTheOneWithoutACitizenUnsent() throws Exception {
		AtendimentoProfissional[] aps = new AtendimentoProfissional[2];
		dados(d -> {
			aps[0] = d.atendimento(ATENDIMENTO_PROCEDIMENTO, MEDICO, d.cidadao());
			d.procedimentoRealizado(aps[0], "0301100039");
			// An attendance with no citizen, which cannot be loaded.
			aps[1] = d.atendimento(ATENDIMENTO_DOMICILIAR, MEDICO, (Cidadao) null);
			atencaoDomiciliar(d, aps[1], 1L);
			return null;
		});
		// The centralizer writes each attendance it receives into this folder as uuid.thrift.
		Path pasta = Files.createTempDirectory("centralizador");
		int porta;
		// Binding port 0 lets the OS pick a free port. The socket is then closed so the
		// centralizer can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			porta = socket.getLocalPort();
		}
		// main returns with the centralizer serving that port and folder, and the pass below sends
		// to it.
		Centralizador.main(new String[] { String.valueOf(porta), pasta.toString() });

		// Points the service at the local centralizer and forces layout 8.7.0.
		ReflectionTestUtils.setField(transmissao, "url", "http://127.0.0.1:" + porta);
		ReflectionTestUtils.setField(transmissao, "versao", "8.7.0");
		transmissao.transmitir();

		EsusPecAtendimentoThrift thrift = new EsusPecAtendimentoThrift();
		// Reads back the file written for the first attendance.
		new TDeserializer(new TBinaryProtocol.Factory()).deserialize(thrift, Files.readAllBytes(pasta.resolve(aps[0].getUuid() + ".thrift")));
		assertEquals(List.of("0301100039"), thrift.getFichaProcedimentos().getAtendProcedimentos().get(0).getProcedimentos());
		assertTrue(enviado(aps[0]));
		// The attendance that cannot load leaves no file and stays unsent, while the pass still
		// sends the other one.
		assertFalse(Files.exists(pasta.resolve(aps[1].getUuid() + ".thrift")));
		assertFalse(enviado(aps[1]));
	}

	@Test
	void aFailedSendLeavesTheAttendanceAndItsRndsMarksPending() throws Exception {
		EnvioRnds[] rnds = new EnvioRnds[1];
		AtendimentoProfissional ap = dados(d -> {
			AtendimentoProfissional a = d.atendimento(VACINACAO, MEDICO, d.cidadao());
			a.setStRegistroHistorico(true);
			rnds[0] = d.rnds(a, VACINA, vacina(d, a, true).getId());
			return a;
		});
		int porta;
		// A port that is free at this point, with nothing listening, so the send fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			porta = socket.getLocalPort();
		}

		ReflectionTestUtils.setField(transmissao, "url", "http://127.0.0.1:" + porta);
		ReflectionTestUtils.setField(transmissao, "versao", "8.7.0");
		transmissao.transmitir();

		// After the failed pass, the attendance stays unsent and its VACINA row stays PENDENTE,
		// unlike on the direct getThrift path.
		assertFalse(enviado(ap));
		assertEquals(PENDENTE, status(rnds[0]));
	}

	/**
	 * Runs the writer in one committed transaction, so every later load, in its own transaction,
	 * reads the rows from the database.
	 */
	private <T> T dados(Function<PecAtendimentoDados, T> escrita) {
		return tx.execute(s -> escrita.apply(new PecAtendimentoDados(em)));
	}

	/**
	 * Loads with the 8.7.0 loader inside its own transaction. Any failure leaves as
	 * CompletionException.
	 */
	private EsusPecAtendimentoTransport carregar(AtendimentoProfissional ap) {
		return tx.execute(s -> chamar(() -> loader.load(ap.getId())));
	}

	/**
	 * Rethrows any exception wrapped in the unchecked CompletionException, because a transaction
	 * callback cannot throw checked exceptions.
	 */
	private static <T> T chamar(java.util.concurrent.Callable<T> chamada) {
		try {
			return chamada.call();
		} catch (Exception e) {
			throw new CompletionException(e);
		}
	}

	/**
	 * Returns the first individual record of the individual form, and throws if the form is
	 * absent.
	 */
	private static FichaAtendimentoIndividualChildTransport fai(EsusPecAtendimentoTransport t) {
		return t.getFichaAtendimentoIndividual().getAtendimentosIndividuais().get(0);
	}

	/**
	 * Reads the row by id through the EntityManager to see the status the code under test left.
	 */
	private StatusEnvioRndsEnum status(EnvioRnds envio) {
		return em.find(EnvioRnds.class, envio.getId()).getStatusEnvio();
	}

	private boolean enviado(AtendimentoProfissional ap) {
		// Reads the sent flag the transmission or the marking left on the attendance.
		return em.find(AtendimentoProfissional.class, ap.getId()).getAtendimentoEnviado();
	}

	/**
	 * Vaccination is up to date ("S") on every measurement, which matches the expected vacinaEmDia
	 * of true. A null DUM stays null.
	 */
	private static Medicao medicao(Double peso, LocalDate dum) {
		Medicao medicao = new Medicao();
		medicao.setValorPeso(peso);
		medicao.setValorVacinacaoEmDia("S");
		medicao.setDum(dum == null ? null : PecAtendimentoDados.date(dum.atStartOfDay()));
		return medicao;
	}

	/**
	 * The status and present situation of one eligibility question. The eligibility test expects
	 * only status 1 to be sent.
	 */
	private static AtendimentoProfissionalAtencaoDomiciliarQuestao questao(Long status, Long situacao) {
		AtendimentoProfissionalAtencaoDomiciliarQuestao questao = new AtendimentoProfissionalAtencaoDomiciliarQuestao();
		questao.setStatus(status);
		questao.setSituacaoPresente(situacao);
		return questao;
	}

	/**
	 * A persisted home-care record with the given modality and a fixed device manufacturer and
	 * model, which the tests read back.
	 */
	private static AtendimentoProfissionalAtencaoDomiciliar atencaoDomiciliar(PecAtendimentoDados d, AtendimentoProfissional ap, Long modalidade) {
		AtendimentoProfissionalAtencaoDomiciliar ad = new AtendimentoProfissionalAtencaoDomiciliar();
		ad.setAtendimentoProfissional(ap);
		ad.setModalidade(d.lookup(AtencaoDomiciliarModalidade.class, modalidade));
		ad.setFabricanteDispositivo("Fabricante A");
		ad.setModeloDispositivo("Modelo A");
		return d.persist(ad);
	}

	/**
	 * One vaccine record: a GESTANTE vaccination, vaccine 42, batch L123 from manufacturer 5,
	 * record type 1, applied on the day of INICIO. anterior marks it as an earlier record.
	 */
	private static RegistroVacinacao vacina(PecAtendimentoDados d, AtendimentoProfissional ap, boolean anterior) {
		Vacinacao vacinacao = new Vacinacao();
		vacinacao.setAtendProf(ap);
		vacinacao.setCondicaoMaternal(CondicaoMaternalEnum.GESTANTE);
		vacinacao.setStViajante(false);
		ImunobiologicoFabricante fabricante = d.lookup(ImunobiologicoFabricante.class, 5L);
		fabricante.setNome("Fabricante");
		ImunobiologicoLote lote = new ImunobiologicoLote();
		lote.setLote("L123");
		lote.setFabricante(fabricante);
		RegistroVacinacao registro = new RegistroVacinacao();
		registro.setVacinacao(d.persist(vacinacao));
		registro.setTipoRegistroVacinacao(d.lookup(TipoRegistroVacinacao.class, 1L));
		registro.setImunobiologico(d.lookup(Imunobiologico.class, 42L));
		registro.setLote(d.persist(lote));
		registro.setDataAplicacao(LocalDate.of(2026, 3, 10));
		registro.setStRegistroAnterior(anterior);
		return d.persist(registro);
	}
}
