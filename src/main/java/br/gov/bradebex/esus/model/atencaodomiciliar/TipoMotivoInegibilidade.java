/*
 * A lookup row for an ineligibility reason. Its id is assigned, not generated.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A reason a citizen is not eligible for home care.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_motivo_inelegib")
public class TipoMotivoInegibilidade {

	@Id
	@Column(name = "co_tipo_motivo_inelegib")
	private Long id;
}
