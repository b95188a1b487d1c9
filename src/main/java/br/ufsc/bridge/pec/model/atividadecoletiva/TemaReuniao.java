/*
 * Catalog entity keyed by an assigned id; without a generator, the id must be set before persist.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A meeting theme of group activities.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tema_reuniao")
public class TemaReuniao {

	@Id
	@Column(name = "co_tema_reuniao")
	private Long id;
}
