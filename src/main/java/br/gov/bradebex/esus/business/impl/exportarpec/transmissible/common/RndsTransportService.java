/*
 * Updates and reads the RNDS sending rows kept per attendance UUID and record type. The
 * class-level Transactional makes each public call run in a Spring transaction.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common;

import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.configuracao.q4.QEnvioRnds;
import br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;

import java.time.Instant;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class RndsTransportService {

	private final DAO dao;

	private final InstrumentationService instrumentationService;

	public void updateRegistroEnvioRnds(String uuidAtendimento, Set<TipoRegistroRndsEnum> tipoRegistroRndsSet) {
		tipoRegistroRndsSet.forEach(tipoRegistro -> {
			// One bulk update per record type marks the matching rows as sent through the
			// centralizer, clears necessitaEnvio and stamps the attempt time. Rows already ENVIADO
			// are skipped, while rows already ENVIADO_CENTRALIZADOR match again.
			final boolean hasUpdated = dao.queryFactory().update(QEnvioRnds.envioRnds)
					.set(QEnvioRnds.envioRnds.statusEnvio, StatusEnvioRndsEnum.ENVIADO_CENTRALIZADOR)
					.set(QEnvioRnds.envioRnds.necessitaEnvio, false)
					.set(QEnvioRnds.envioRnds.dataUltimaTentativa, Instant.now())
					.where(QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento),
							QEnvioRnds.envioRnds.tipoRegistro.eq(tipoRegistro),
							QEnvioRnds.envioRnds.statusEnvio.ne(StatusEnvioRndsEnum.ENVIADO)
					).execute() > 0;

			if (hasUpdated) {
				// The counter only ticks when at least one row changed for this record type.
				instrumentationService.executeCountMeasuring("RNDS: " + tipoRegistro.getDescricao() + " enviado através do centralizador");
			}
		});
	}

	public String getUuidRndsBy(String uuidAtendimento, TipoRegistroRndsEnum tipoRegistro) {
		// fetchOne gives null when no row matches and throws when more than one row matches.
		return dao.queryFactory()
				.select(QEnvioRnds.envioRnds.idUnicoRnds)
				.from(QEnvioRnds.envioRnds)
				.where(QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento)
						.and(QEnvioRnds.envioRnds.tipoRegistro.eq(tipoRegistro)))
				.fetchOne();
	}
}
