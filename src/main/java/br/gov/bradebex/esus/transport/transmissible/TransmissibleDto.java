/*
 * Mutable holder with Lombok accessors; TransmissaoService reads idDado, uuid, versao, cnes, ine
 * and ibge from it.
 */
package br.gov.bradebex.esus.transport.transmissible;

import br.ufsc.bridge.metafy.Metafy;

import lombok.Getter;
import lombok.Setter;

/**
 * One pending record: its id for the loader and the metadata sent with it.
 */
@Getter
@Setter
@Metafy
public class TransmissibleDto {

	private Long idDado;
	private String uuid;
	private Long versao;
	private Integer revisao;
	private Boolean cancelado;
	private String cnes;
	private String ine;
	private String ibge;
}
