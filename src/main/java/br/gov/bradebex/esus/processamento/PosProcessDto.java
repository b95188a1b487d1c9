/*
 * Plain mutable holder with Lombok accessors; each Long stays null until it is set.
 */
package br.gov.bradebex.esus.processamento;

import br.ufsc.bridge.metafy.Metafy;

import lombok.Getter;
import lombok.Setter;

/**
 * A local history header with the record and attendance type of its professional attendance.
 */
@Metafy
@Getter
@Setter
public class PosProcessDto {

	private Long idHistoricoCabecalho;
	private Long idProntuario;
	private Long tipoApresentacao;
	private Long tpAtendProf;
}
