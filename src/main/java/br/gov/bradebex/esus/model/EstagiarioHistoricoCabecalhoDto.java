/*
 * The CPF and CBO 2002 code of an intern.
 */
package br.gov.bradebex.esus.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The intern who took part in an attendance.
 */
@Getter
@Setter
public class EstagiarioHistoricoCabecalhoDto {

	private String cpf;
	private String cbo2002;
}
