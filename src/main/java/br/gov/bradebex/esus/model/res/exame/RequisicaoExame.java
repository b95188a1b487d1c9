/*
 * Maps a request-form row with only its generated key; ExameRequisitado rows point to it through
 * co_requisicao_exame.
 */
package br.gov.bradebex.esus.model.res.exame;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An exam request form, grouping requested exams.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_requisicao_exame")
public class RequisicaoExame {

	/**
	 * The id is null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_requisicao_exame")
	private Long id;
}
