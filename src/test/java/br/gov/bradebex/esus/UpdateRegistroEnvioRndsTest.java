/*
 * Checks two ways of marking an attendance's RNDS rows as sent to the centralizer: the service
 * method and the UpdateRegistroEnvioRnds command. Both must behave alike, so they run through the
 * same assertions. Each test writes rows under fresh random uuids in its own committed transaction
 * and reads them back by uuid, so rows from earlier tests never match. The InstrumentationService
 * spy counts executeCountMeasuring calls to show whether an update ran at all.
 */
package br.gov.bradebex.esus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.model.configuracao.EnvioRnds;
import br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@ActiveProfiles("test")
class UpdateRegistroEnvioRndsTest {

	@Autowired
	private RndsTransportService rndsTransportService;
	@Autowired
	private UpdateRegistroEnvioRnds updateRegistroEnvioRnds;
	/**
	 * SpyBean wraps the real bean, so updates still run while their calls are recorded. Spring
	 * resets the spy after each test, so counts start at zero.
	 */
	@SpyBean
	private InstrumentationService instrumentationService;
	@Autowired
	private TransactionTemplate tx;
	@PersistenceContext
	private EntityManager em;

	@Test
	void serviceMarksOnlyThePendingRowsOfTheGivenTypes() {
		marksOnlyThePendingRows(rndsTransportService::updateRegistroEnvioRnds);
	}

	@Test
	void queryDsl3FormMarksOnlyThePendingRowsOfTheGivenTypes() {
		marksOnlyThePendingRows(updateRegistroEnvioRnds::execute);
	}

	@Test
	void emptySetChangesNothingAndCountsNothing() {
		String uuid = attendanceWithRows();
		// Both forms get the empty set. Neither may touch a row or run a counted query.
		rndsTransportService.updateRegistroEnvioRnds(uuid, Collections.emptySet());
		updateRegistroEnvioRnds.execute(uuid, Collections.emptySet());
		assertEquals(StatusEnvioRndsEnum.PENDENTE, statuses(uuid).get(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL).getStatusEnvio());
		verify(instrumentationService, times(0)).executeCountMeasuring(anyString());
	}

	@Test
	void uuidRndsIsTheRowsRndsIdOrNull() {
		String uuid = attendanceWithRows();
		// The VACINA row is the only one given an idUnicoRnds, which is "rnds-" followed by the
		// uuid.
		assertEquals("rnds-" + uuid, rndsTransportService.getUuidRndsBy(uuid, TipoRegistroRndsEnum.VACINA));
		assertNull(rndsTransportService.getUuidRndsBy(uuid, TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL));
		// A uuid with no rows gives null rather than an exception.
		assertNull(rndsTransportService.getUuidRndsBy(UUID.randomUUID().toString(), TipoRegistroRndsEnum.VACINA));
	}

	/**
	 * update is one of the two marking forms and runs once, against the first of two attendances.
	 * The second attendance shows that rows outside the uuid stay PENDENTE.
	 */
	private void marksOnlyThePendingRows(BiConsumer<String, java.util.Set<TipoRegistroRndsEnum>> update) {
		String uuid = attendanceWithRows();
		String outro = attendanceWithRows();
		EnumSet<TipoRegistroRndsEnum> tipos = EnumSet.of(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL,
				TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO, TipoRegistroRndsEnum.VACINA);

		update.accept(uuid, tipos);

		Map<TipoRegistroRndsEnum, EnvioRnds> rows = statuses(uuid);
		// The two PENDENTE types that were asked for must become ENVIADO_CENTRALIZADOR, stop
		// needing sending, and record the time of the attempt.
		for (TipoRegistroRndsEnum tipo : EnumSet.of(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL, TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO)) {
			assertEquals(StatusEnvioRndsEnum.ENVIADO_CENTRALIZADOR, rows.get(tipo).getStatusEnvio());
			assertFalse(rows.get(tipo).getNecessitaEnvio());
			assertNotNull(rows.get(tipo).getDataUltimaTentativa());
		}
		// The VACINA row was already ENVIADO. Being in the set must neither move it back nor stamp
		// an attempt time.
		assertEquals(StatusEnvioRndsEnum.ENVIADO, rows.get(TipoRegistroRndsEnum.VACINA).getStatusEnvio());
		assertNull(rows.get(TipoRegistroRndsEnum.VACINA).getDataUltimaTentativa());
		assertEquals(StatusEnvioRndsEnum.PENDENTE, statuses(outro).get(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL).getStatusEnvio());
		// A single update call is expected to run two counted queries.
		verify(instrumentationService, times(2)).executeCountMeasuring(anyString());
	}

	/** Two pending rows and one already sent, under a new attendance uuid. */
	private String attendanceWithRows() {
		// A random uuid per call keeps these rows apart from those of other calls and earlier
		// runs.
		String uuid = UUID.randomUUID().toString();
		// The rows are committed before any update runs, so an update in its own transaction can
		// see them.
		tx.executeWithoutResult(status -> {
			em.persist(row(uuid, TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL, StatusEnvioRndsEnum.PENDENTE));
			em.persist(row(uuid, TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO, StatusEnvioRndsEnum.PENDENTE));
			EnvioRnds enviado = row(uuid, TipoRegistroRndsEnum.VACINA, StatusEnvioRndsEnum.ENVIADO);
			enviado.setIdUnicoRnds("rnds-" + uuid);
			em.persist(enviado);
		});
		return uuid;
	}

	private EnvioRnds row(String uuid, TipoRegistroRndsEnum tipo, StatusEnvioRndsEnum status) {
		EnvioRnds row = new EnvioRnds();
		row.setCoUnicoAtendProf(uuid);
		row.setTipoRegistro(tipo);
		row.setStatusEnvio(status);
		// Every row starts as needing sending, including the ENVIADO one, so only the status
		// decides what an update changes.
		row.setNecessitaEnvio(true);
		return row;
	}

	/**
	 * toMap keyed by type throws on two rows of the same type. Each attendance writes one row per
	 * type, so the keys stay unique.
	 */
	private Map<TipoRegistroRndsEnum, EnvioRnds> statuses(String uuid) {
		return em.createQuery("select e from EnvioRnds e where e.coUnicoAtendProf = :uuid", EnvioRnds.class)
				.setParameter("uuid", uuid).getResultList().stream()
				.collect(Collectors.toMap(EnvioRnds::getTipoRegistro, e -> e));
	}
}
