/*
 * Pairs an exam code with a list of codes. The list starts empty, so getSolicitadoAvaliado returns
 * null only after it has been set to null.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An exam of an attendance, by procedure code, with whether it was requested and/or evaluated there.
 */
@Getter
@Setter
public class OutrosSiaTransport {

	private String codigoExame;
	private List<Long> solicitadoAvaliado = new ArrayList<>();
}
