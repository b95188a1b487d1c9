package br.ufsc.bridge.pec.backend.app.config.properties.flags;

import org.springframework.stereotype.Component;

/**
 * The program's feature flags; none is read yet.
 */
@Component
public class Flags {
}
