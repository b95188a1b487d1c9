package br.ufsc.bridge.pec.backend.integration;

import org.springframework.stereotype.Service;

/**
 * The family-nucleus processing handed to the ACS citizen save; the save calls none of it.
 */
@Service
public class ProcessamentoNucleoFamiliarEsusIntegrationService {
}
