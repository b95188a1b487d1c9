/*
 * Saves ACS eligibility fichas through the SaveCommand qualified for
 * FichaAvaliacaoElegibilidadeTransport and checks the resulting Cidadao rows. A citizen found by
 * CPF or CNS is updated in place, an unknown one is created, and an unknown municipality IBGE code
 * makes the save fail with nothing changed. The lookup rows a ficha refers to are merged before
 * each test. Citizens use per-instance CPF and CNS values, so rows left by other tests never
 * match.
 */
package br.gov.bradebex.esus.avaliacaoelegibilidade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.gov.bradebex.esus.annotation.SavesAcsQualifier;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EnderecoLocalPermanenciaTransport;
import br.gov.bradebex.esus.command.save.SaveCommand;
import br.gov.bradebex.esus.util.cdi.CdiHelper;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.cidadao.RacaCor;
import br.ufsc.bridge.pec.model.endereco.Localidade;
import br.ufsc.bridge.pec.model.endereco.TipoLogradouro;
import br.ufsc.bridge.pec.model.enums.Sexo;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import com.obdelix.seriet10.common.business.exceptions.T10Exception;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@ActiveProfiles("test")
class FichaAvaliacaoElegibilidadeTransportACSSaveCommandTest {

	private static final String IBGE = "4205407";

	@Autowired
	private CdiHelper cdiHelper;
	@Autowired
	private TransactionTemplate tx;
	@PersistenceContext
	private EntityManager em;

	/**
	 * JUnit makes a new instance per test, so each test gets its own value. The modulo keeps at
	 * most 11 digits: 123456789012345 gives 56789012345. The value is not zero-padded, so it may
	 * be shorter than 11 digits.
	 */
	private final String cpf = String.valueOf(System.nanoTime() % 100000000000L);
	/**
	 * Always 15 characters: "7" followed by the remainder modulo 10^14, padded to 14 digits. A
	 * remainder of 42 gives 7, then twelve zeros, then 42.
	 */
	private final String cns = "7" + String.format("%014d", System.nanoTime() % 100000000000000L);

	@BeforeEach
	void lookups() {
		// merge inserts a row when it is missing and overwrites it otherwise, so the setup can
		// rerun against a database that already holds these ids.
		tx.executeWithoutResult(s -> {
			Localidade localidade = new Localidade();
			localidade.setId(4205407L);
			localidade.setIbge(IBGE);
			em.merge(localidade);
			TipoLogradouro rua = new TipoLogradouro();
			rua.setId(81L);
			rua.setDne("081");
			em.merge(rua);
			RacaCor parda = new RacaCor();
			parda.setId(3L);
			em.merge(parda);
		});
	}

	@Test
	void jobUpdatesTheCitizenFoundByCpfWithTheAddress() throws Exception {
		// The citizen is created with no address, sex or race, so every value asserted below must
		// come from the ficha.
		Long id = cidadao(cpf, cns, "Antigo");
		FichaAvaliacaoElegibilidadeTransport ficha = ficha(cpf, null, "Maria", IBGE);
		ficha.setSexoCidadao(Sexo.FEMININO.getId());
		ficha.setRacaCorCidadao(3L);

		// The ficha carries only the CPF, so the command must find the existing citizen by it
		// instead of creating a new one.
		save(ficha);

		Cidadao cidadao = cidadaos("cpf", cpf).get(0);
		assertEquals(id, cidadao.getId());
		assertEquals("Maria", cidadao.getNome());
		assertEquals(Sexo.FEMININO, cidadao.getSexo());
		assertEquals(3L, cidadao.getRacaCor().getId());
		assertEquals("Rua das Flores", cidadao.getEndereco().getLogradouro());
		// The street type is resolved from the ficha's DNE code "081" to the TipoLogradouro merged
		// in lookups.
		assertEquals("081", cidadao.getEndereco().getTipoLogradouro().getDne());
		assertEquals(IBGE, cidadao.getEndereco().getMunicipio().getIbge());
		assertEquals("4833330000", cidadao.getTelefoneResidencial());
	}

	@Test
	void unknownCpfAndCnsCreatesThenTheSameCnsWithoutCpfUpdates() throws Exception {
		// Neither the CPF nor the CNS matches a row yet, so this save creates the citizen.
		save(ficha(cpf, cns, "Novo", IBGE));
		Long id = cidadaos("cns", cns).get(0).getId();

		// This ficha has no CPF and no IBGE code. Matching falls back to the CNS, and the missing
		// code leaves the municipality empty instead of failing.
		save(ficha(null, cns, "Novo Nome", null));

		List<Cidadao> cidadaos = cidadaos("cns", cns);
		assertEquals(1, cidadaos.size());
		assertEquals(id, cidadaos.get(0).getId());
		assertEquals("Novo Nome", cidadaos.get(0).getNome());
		assertNull(cidadaos.get(0).getEndereco().getMunicipio());
	}

	@Test
	void unknownMunicipalityIsRefusedAndChangesNothing() {
		cidadao(cpf, cns, "Antigo");

		// The IBGE code matches no Localidade, so the command throws. The checks after it show
		// that nothing was written.
		assertThrows(T10Exception.class, () -> save(ficha(cpf, cns, "Outro", "9999999")));

		Cidadao cidadao = cidadaos("cpf", cpf).get(0);
		assertEquals("Antigo", cidadao.getNome());
		assertNull(cidadao.getEndereco());
	}

	@SuppressWarnings("unchecked")
	private void save(FichaAvaliacaoElegibilidadeTransport ficha) throws T10Exception {
		// Obtains the command through CDI by its qualifier for this transport class, so the bean
		// chosen for that class is the one exercised.
		cdiHelper.get(SaveCommand.class, new Annotation[] { new SavesAcsQualifier(FichaAvaliacaoElegibilidadeTransport.class) })
				.getInstance().save(ficha);
	}

	private FichaAvaliacaoElegibilidadeTransport ficha(String cpf, String cns, String nome, String ibge) {
		FichaAvaliacaoElegibilidadeTransport ficha = new FichaAvaliacaoElegibilidadeTransport();
		ficha.setCpfCidadao(cpf);
		ficha.setCnsCidadao(cns);
		ficha.setNomeCidadao(nome);
		EnderecoLocalPermanenciaTransport endereco = new EnderecoLocalPermanenciaTransport();
		endereco.setTipoLogradouroNumeroDne("081");
		endereco.setNomeLogradouro("Rua das Flores");
		endereco.setCodigoIbgeMunicipio(ibge);
		endereco.setTelefoneResidencia("4833330000");
		ficha.setEndereco(endereco);
		return ficha;
	}

	private Long cidadao(String cpf, String cns, String nome) {
		Cidadao cidadao = new Cidadao();
		cidadao.setCpf(cpf);
		cidadao.setCns(cns);
		cidadao.setNome(nome);
		tx.executeWithoutResult(s -> em.persist(cidadao));
		return cidadao.getId();
	}

	private List<Cidadao> cidadaos(String campo, String valor) {
		// campo is pasted into the query text, so pass only Cidadao attribute names such as cpf or
		// cns.
		return em.createQuery("select c from Cidadao c where c." + campo + " = :v", Cidadao.class).setParameter("v", valor).getResultList();
	}
}
