/*
 * Maps tb_raca_cor by its key alone; the id is assigned rather than generated, so it must be set
 * before saving.
 */
package br.ufsc.bridge.pec.model.cidadao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A citizen's race/colour.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_raca_cor")
public class RacaCor {

	@Id
	@Column(name = "co_raca_cor")
	private Long id;
}
