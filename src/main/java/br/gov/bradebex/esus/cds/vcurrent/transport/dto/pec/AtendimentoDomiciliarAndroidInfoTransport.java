/*
 * Holds three free-text strings about the device and the app. EsusPecAtendimentoTransport keeps
 * one of these in adAndroid, beside the home-care form.
 */
package br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec;

import lombok.Getter;
import lombok.Setter;

/**
 * The device a home-care attendance was recorded on.
 */
@Getter
@Setter
public class AtendimentoDomiciliarAndroidInfoTransport {

	private String fabricanteDispositivo;
	private String modeloDispositivo;
	private String numeroSerialAplicativo;
}
