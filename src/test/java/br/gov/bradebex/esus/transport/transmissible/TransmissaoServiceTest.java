/*
 * Tests the sending of shared-care evolutions and the registry's choice of transmissible loader by
 * version. The sending tests start Centralizador on a free local port with a temporary folder.
 * They point TransmissaoService at it through its url and versao fields and call transmitir. The
 * received payloads are then read back from the folder as <uuid>.thrift files and converted to
 * transports. All entities are created and committed through TransactionTemplate before the code
 * under test runs, and fixed-id reference rows go through lookup so repeated setups reuse them.
 */
package br.gov.bradebex.esus.transport.transmissible;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.cuidadocompartilhado.loader.CuidadoCompartilhadoTransmissibleLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.cuidadocompartilhado.loader.v514.V514CuidadoCompartilhadoTransmissibleLoader;
import br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado.CuidadoCompartilhadoTransport;
import br.gov.bradebex.esus.cds.transport.generated.converter.ThriftPropertyConverter;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.CuidadoCompartilhadoThrift;
import br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva.V850FichaAtividadeColetivaTransport;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.CidadaoGrupo;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.gov.bradebex.esus.model.res.TipoAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.CuidadoCompartilhado;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.CuidadoCompartilhadoEvol;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderRegistry;
import br.ufsc.bridge.pec.model.atividadecoletiva.AtividadeColetiva;
import br.ufsc.bridge.pec.model.atividadecoletiva.AtividadeColetivaCidadaoParticipante;
import br.ufsc.bridge.pec.model.atividadecoletiva.AtividadeColetivaLotacaoEnvolvida;
import br.ufsc.bridge.pec.model.atividadecoletiva.AtividadeColetivaRegistroParticipante;
import br.ufsc.bridge.pec.model.atividadecoletiva.AtividadeColetivaTemaSaude;
import br.ufsc.bridge.pec.model.atividadecoletiva.TemaSaude;
import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.endereco.Endereco;
import br.ufsc.bridge.pec.model.endereco.Localidade;
import br.ufsc.bridge.pec.model.enums.Sexo;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.profissional.Profissional;
import br.ufsc.bridge.pec.model.unidadesaude.UnidadeSaude;

import centralizador.Centralizador;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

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
class TransmissaoServiceTest {

	@Autowired
	private TransmissaoService transmissao;
	@Autowired
	private TransmissibleLoaderRegistry registry;
	@Autowired
	private TransactionTemplate tx;
	@PersistenceContext
	private EntityManager em;

	@Test
	void sendsThePendingSharedCareEvolutionsAndMarksThemSent() throws Exception {
		Path pasta = Files.createTempDirectory("centralizador");
		int porta = portaLivre();
		// The port and folder are the server's arguments; the checks below expect one
		// <uuid>.thrift file there per evolution it receives.
		Centralizador.main(new String[] { String.valueOf(porta), pasta.toString() });
		CuidadoCompartilhadoEvol[] evolucoes = cuidadoComTresEvolucoes();

		transmitir("http://127.0.0.1:" + porta, "8.7.0");

		// Evolution 0 was created already sent, so no file may appear for it.
		assertFalse(Files.exists(pasta.resolve(evolucoes[0].getUuid() + ".thrift")));
		CuidadoCompartilhadoTransport primeira = recebida(pasta, evolucoes[1]);
		CuidadoCompartilhadoTransport segunda = recebida(pasta, evolucoes[2]);
		assertEquals(evolucoes[1].getCuidadoCompartilhado().getUuid(), primeira.getUuidCuidadoCompartilhado());
		// CPF and sex come from the citizen of the care's prontuario, the solicitante CNS from the
		// first lotacao, and the municipality code from the address of the lotacao's health unit.
		assertEquals("12345678901", primeira.getCpfCidadao());
		assertEquals(Sexo.FEMININO.getId(), primeira.getSexoCidadao());
		assertEquals(4, primeira.getTpDadoTranspFichaOrigem());
		assertEquals("700000000000001", primeira.getSolicitante().getCns());
		assertEquals("4200051", primeira.getLotacaoEvolucao().getCodigoIbgeMunicipio());
		// primeira has no previous evolution, so it has no previous date; the executante
		// professional was given only a CNS, so its CPF is null.
		assertNull(primeira.getDataEvolucaoAnterior());
		assertNull(primeira.getExecutante().getCpf());
		// segunda links to primeira, so its previous date is primeira's dataEvolucao, compared in
		// epoch milliseconds.
		assertEquals(evolucoes[1].getDataEvolucao().toEpochMilli(), segunda.getDataEvolucaoAnterior().getTime());
		assertEquals(2L, segunda.getCoSequencialEvolucao());
		// All three end up marked sent, the one created already sent included.
		for (CuidadoCompartilhadoEvol evolucao : evolucoes) {
			assertTrue(enviado(evolucao));
		}
	}

	@Test
	void withTheCentralServerDownNothingIsMarkedSent() throws Exception {
		CuidadoCompartilhadoEvol[] evolucoes = cuidadoComTresEvolucoes();

		// portaLivre returns a port that was just released, so nothing listens there and the send
		// cannot connect; the two pending evolutions must keep enviado false.
		transmitir("http://127.0.0.1:" + portaLivre(), "8.7.0");

		assertFalse(enviado(evolucoes[1]));
		assertFalse(enviado(evolucoes[2]));
	}

	@Test
	void registryTakesTheNarrowerRangeAndNamesTheMissingVersion() throws Exception {
		// 5.5.0 gets the V514 loader and 6.1.0 the general one, so where both ranges apply the
		// narrower V514 range wins.
		assertInstanceOf(V514CuidadoCompartilhadoTransmissibleLoader.class, registry.getLoader(TransmissibleLoaderEnum.PEC_CUIDADO_COMPARTILHADO, "5.5.0"));
		assertInstanceOf(CuidadoCompartilhadoTransmissibleLoader.class, registry.getLoader(TransmissibleLoaderEnum.PEC_CUIDADO_COMPARTILHADO, "6.1.0"));
		// No group-activity loader exists for 8.7.0; the registry throws IllegalArgumentException
		// with a message naming both the loader enum and the version.
		IllegalArgumentException erro = assertThrows(IllegalArgumentException.class,
				() -> registry.getLoader(TransmissibleLoaderEnum.PEC_ATIVIDADE_COLETIVA, "8.7.0"));
		assertTrue(erro.getMessage().contains("PEC_ATIVIDADE_COLETIVA") && erro.getMessage().contains("8.7.0"));
	}

	@Test
	void groupActivityLoadsWithItsParticipantsThemesAndProfessionals() throws Exception {
		// Everything is committed inside tx.execute and only the id comes out, so the loader below
		// runs after the commit.
		Long id = tx.execute(status -> {
			// One lotacao is both the responsible and the involved one, so the header and the
			// professional list both carry its CNS.
			Lotacao lotacao = lotacao("700000000000009");
			AtividadeColetiva atividade = new AtividadeColetiva();
			atividade.setUuid(UUID.randomUUID().toString());
			atividade.setDataAtividade(LocalDate.of(2026, 5, 4));
			atividade.setNumeroParticipantes(2);
			atividade.setLotacaoResponsavel(lotacao);
			em.persist(atividade);
			AtividadeColetivaLotacaoEnvolvida envolvida = new AtividadeColetivaLotacaoEnvolvida();
			envolvida.setAtividadeColetiva(atividade);
			envolvida.setLotacaoEnvolvida(lotacao);
			em.persist(envolvida);
			AtividadeColetivaTemaSaude tema = new AtividadeColetivaTemaSaude();
			tema.setAtividadeColetiva(atividade);
			tema.setTemaSaude(lookup(TemaSaude.class, 7L, new TemaSaude()));
			em.persist(tema);
			AtividadeColetivaRegistroParticipante cadastrado = new AtividadeColetivaRegistroParticipante();
			cadastrado.setAtividadeColetiva(atividade);
			cadastrado.setCidadao(cidadao());
			cadastrado.setStAvaliacaoAlterada(true);
			em.persist(cadastrado);
			// A participant without a registered citizen carries its own CNS, birth date and sex,
			// and is tied to the activity only through naoCadastrado.
			AtividadeColetivaCidadaoParticipante avulso = new AtividadeColetivaCidadaoParticipante();
			avulso.setCns("898000000000001");
			avulso.setDataNascimento(LocalDate.of(2000, 1, 2));
			avulso.setSexo(Sexo.MASCULINO);
			em.persist(avulso);
			AtividadeColetivaRegistroParticipante naoCadastrado = new AtividadeColetivaRegistroParticipante();
			naoCadastrado.setAtividadeColetiva(atividade);
			naoCadastrado.setCidadaoParticipante(avulso);
			em.persist(naoCadastrado);
			return atividade.getId();
		});

		// Version 8.0.0 must yield a loader that produces the V850 transport; the cast fails if
		// another loader is chosen.
		V850FichaAtividadeColetivaTransport ficha = (V850FichaAtividadeColetivaTransport) registry
				.getLoader(TransmissibleLoaderEnum.PEC_ATIVIDADE_COLETIVA, "8.0.0").load(id);

		assertEquals("700000000000009", ficha.getHeaderTransport().getProfissionalCNS());
		assertEquals(2, ficha.getTbCdsOrigem());
		assertEquals(List.of(7L), ficha.getTemasParaSaude());
		assertEquals("700000000000009", ficha.getProfissionais().get(0).getCnsProfissional());
		assertEquals(2, ficha.getParticipantes().size());
		assertTrue(ficha.getParticipantes().stream().anyMatch(p -> "898000000000001".equals(p.getCnsParticipante())));
		// Only the registered participant has stAvaliacaoAlterada set, hence one changed
		// evaluation.
		assertEquals(1, ficha.getNumAvaliacoesAlteradas());
	}

	private void transmitir(String url, String versao) {
		// The service is one bean shared across tests, so each call sets both fields before
		// sending.
		ReflectionTestUtils.setField(transmissao, "url", url);
		ReflectionTestUtils.setField(transmissao, "versao", versao);
		transmissao.transmitir();
	}

	private CuidadoCompartilhadoTransport recebida(Path pasta, CuidadoCompartilhadoEvol evolucao) throws Exception {
		CuidadoCompartilhadoThrift thrift = new CuidadoCompartilhadoThrift();
		// The file holds a binary-protocol CuidadoCompartilhadoThrift; reading fails if the file
		// is missing, which also checks that the evolution arrived.
		new TDeserializer(new TBinaryProtocol.Factory()).deserialize(thrift, Files.readAllBytes(pasta.resolve(evolucao.getUuid() + ".thrift")));
		CuidadoCompartilhadoTransport transport = ThriftPropertyConverter.toTransport(thrift, CuidadoCompartilhadoTransport.class);
		// The uuid inside the payload must match the file name.
		assertEquals(evolucao.getUuid(), transport.getUuidEvolucao());
		return transport;
	}

	private boolean enviado(CuidadoCompartilhadoEvol evolucao) {
		return em.find(CuidadoCompartilhadoEvol.class, evolucao.getId()).getEnviado();
	}

	/** One already sent, then two unsent: the first of its care and one with a previous evolution. */
	private CuidadoCompartilhadoEvol[] cuidadoComTresEvolucoes() {
		// All entities are created in one transaction and committed before the caller sends, so
		// the transmission sees all three evolutions.
		return tx.execute(status -> {
			Prontuario prontuario = new Prontuario();
			prontuario.setCidadao(cidadao());
			em.persist(prontuario);
			AtendimentoProfissional atendimento = new AtendimentoProfissional();
			atendimento.setUuid(UUID.randomUUID().toString());
			// Attendance type 1 has a fixed id, so it is reused when it already exists.
			atendimento.setTipoAtendimentoProfissional(lookup(TipoAtendimentoProfissional.class, 1L, new TipoAtendimentoProfissional()));
			em.persist(atendimento);
			Lotacao solicitante = lotacao("700000000000001");
			CuidadoCompartilhado cuidado = new CuidadoCompartilhado();
			cuidado.setUuid(UUID.randomUUID().toString());
			cuidado.setIniciadoEm(Instant.parse("2026-02-01T10:00:00Z"));
			cuidado.setProntuario(prontuario);
			cuidado.setAtendimentoProfissional(atendimento);
			// The care's solicitante professional is the one of its lotacao, whose CNS the first
			// test checks.
			cuidado.setProfissionalSolicitante(solicitante.getProfissional());
			cuidado.setLotacaoSolicitante(solicitante);
			em.persist(cuidado);
			// A second lotacao is the executante lotacao for all three evolutions.
			Lotacao executante = lotacao("700000000000002");
			CuidadoCompartilhadoEvol enviada = evolucao(cuidado, executante, null, 0L, true);
			CuidadoCompartilhadoEvol primeira = evolucao(cuidado, executante, null, 1L, false);
			CuidadoCompartilhadoEvol segunda = evolucao(cuidado, executante, primeira, 2L, false);
			return new CuidadoCompartilhadoEvol[] { enviada, primeira, segunda };
		});
	}

	private CuidadoCompartilhadoEvol evolucao(CuidadoCompartilhado cuidado, Lotacao lotacao, CuidadoCompartilhadoEvol anterior, Long sequencial,
			boolean enviado) {
		CuidadoCompartilhadoEvol evolucao = new CuidadoCompartilhadoEvol();
		evolucao.setUuid(UUID.randomUUID().toString());
		evolucao.setVersao(1L);
		evolucao.setEnviado(enviado);
		// Each step of sequencial adds one day: sequencial 2 gives the base instant plus 172800
		// seconds.
		evolucao.setDataEvolucao(Instant.parse("2026-03-01T10:00:00Z").plusSeconds(86400 * sequencial));
		evolucao.setCodigoSequencialEvolucao(sequencial);
		evolucao.setCuidadoCompartilhado(cuidado);
		evolucao.setEvolucaoAnterior(anterior);
		evolucao.setLotacao(lotacao);
		// CBO and health unit are copied from the lotacao the evolution is recorded under.
		evolucao.setCboExecutante(lotacao.getCbo());
		evolucao.setUnidadeSaudeExecutante(lotacao.getUnidadeSaude());
		em.persist(evolucao);
		return evolucao;
	}

	private Cidadao cidadao() {
		Cidadao cidadao = new Cidadao();
		cidadao.setCpf("12345678901");
		cidadao.setSexo(Sexo.FEMININO);
		em.persist(cidadao);
		CidadaoGrupo grupo = new CidadaoGrupo();
		// The group takes the id that persisting the citizen just gave it, making the citizen its
		// own master.
		grupo.setIdCidadao(cidadao.getId());
		grupo.setIdCidadaoMaster(cidadao.getId());
		em.persist(grupo);
		return cidadao;
	}

	private Lotacao lotacao(String cns) {
		Profissional profissional = new Profissional();
		// The professional gets only a CNS, which is why transports built from it carry no CPF.
		profissional.setCns(cns);
		em.persist(profissional);
		Cbo cbo = new Cbo();
		cbo.setId(225142L);
		cbo.setCbo2002("225142");
		Endereco endereco = new Endereco();
		Localidade municipio = new Localidade();
		municipio.setId(4200051L);
		municipio.setIbge("4200051");
		// Municipality and CBO have fixed ids, so they go through lookup: a second lotacao call,
		// in the same test or a later one, reuses the existing rows instead of inserting the same
		// id again.
		endereco.setMunicipio(lookup(Localidade.class, 4200051L, municipio));
		UnidadeSaude unidade = new UnidadeSaude();
		unidade.setCnes("1234567");
		unidade.setEndereco(endereco);
		em.persist(unidade);
		Lotacao lotacao = new Lotacao();
		lotacao.setProfissional(profissional);
		lotacao.setCbo(lookup(Cbo.class, 225142L, cbo));
		lotacao.setUnidadeSaude(unidade);
		em.persist(lotacao);
		return lotacao;
	}

	private <T> T lookup(Class<T> tipo, Long id, T novo) {
		T existente = em.find(tipo, id);
		if (existente != null) {
			return existente;
		}
		// The id is set by reflection before persist, so the row is stored under the fixed id that
		// later find calls look for.
		ReflectionTestUtils.setField(novo, "id", id);
		em.persist(novo);
		return novo;
	}

	private static int portaLivre() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, leaving the port
		// free for the server or, in the server-down test, unused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
