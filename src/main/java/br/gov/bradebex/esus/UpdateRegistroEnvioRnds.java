/*
 * Marks the RNDS send records of one attendance as sent through the centralizer. It runs one bulk
 * JPA update per record type and bumps an instrumentation counter for each type whose update
 * changed rows. Everything runs in one Spring transaction per call.
 */
package br.gov.bradebex.esus;

import static br.ufsc.bridge.pec.model.configuracao.QEnvioRnds.envioRnds;

import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;

import com.mysema.query.jpa.impl.JPAUpdateClause;

import java.time.Instant;
import java.util.Set;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UpdateRegistroEnvioRnds {

    private final EntityManager em;
    private final InstrumentationService instrumentationService;

    /**
     * An empty set does nothing. Each type is updated independently, so one type having no rows
     * does not affect the others.
     */
    public void execute(final String uuidAtendimento, Set<TipoRegistroRndsEnum> tipoRegistroRndsSet) {
        tipoRegistroRndsSet.forEach(tipoRegistro -> {
            // Rows already in ENVIADO are excluded, so their status is never overwritten. The
            // returned row count, compared with zero, becomes hasUpdated.
            boolean hasUpdated = new JPAUpdateClause(em, envioRnds)
                    .set(envioRnds.statusEnvio, StatusEnvioRndsEnum.ENVIADO_CENTRALIZADOR)
                    .set(envioRnds.necessitaEnvio, false)
                    .set(envioRnds.dataUltimaTentativa, Instant.now())
                    .where(envioRnds.coUnicoAtendProf.eq(uuidAtendimento),
                            envioRnds.tipoRegistro.eq(tipoRegistro),
                            envioRnds.statusEnvio.ne(StatusEnvioRndsEnum.ENVIADO)
                    ).execute() > 0L;

            // An unknown attendance id, or a type whose rows are all ENVIADO, affects zero rows
            // and records no metric.
            if (hasUpdated) {
                instrumentationService.executeCountMeasuring("RNDS: " + tipoRegistro.getDescricao() + " enviado através do centralizador");
            }
        });
    }

    public UpdateRegistroEnvioRnds(final EntityManager em, final InstrumentationService instrumentationService) {
        this.em = em;
        this.instrumentationService = instrumentationService;
    }
}
