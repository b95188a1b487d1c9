/*
 * Mutable holder of a lotação's codes as plain strings, all null until set, with Lombok accessors.
 */
package br.gov.bradebex.esus.user;

import br.ufsc.bridge.metafy.Metafy;

import lombok.Getter;
import lombok.Setter;

/**
 * A lotação as the form headers carry it.
 */
@Getter
@Setter
@Metafy
public class LotacaoSelectDto {

	private String ibge;
	private String codigoCbo2002;
	private String cnes;
	private String cns;
	private String ine;
}
