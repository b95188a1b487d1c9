/*
 * Maps the lookup table of vaccine record kinds to an entity whose assigned id is its only column.
 */
package br.ufsc.bridge.pec.model.vacinacao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * How a vaccine was recorded; the ids are those of TipoRegistroVacinacaoDbEnum.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_registro_vacinacao")
public class TipoRegistroVacinacao {

	@Id
	@Column(name = "co_tipo_registro_vacinacao")
	private Long id;
}
