/*
 * Catalog entity identified by an assigned id; having no generator, it relies on the caller to set
 * the id before persist.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of group activity.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_atividade_coletiva")
public class TipoAtividadeColetiva {

	@Id
	@Column(name = "co_tipo_atividade_coletiva")
	private Long id;
}
