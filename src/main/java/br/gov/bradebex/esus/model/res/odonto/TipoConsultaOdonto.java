/*
 * Maps tb_tipo_consulta_odonto to an entity holding only its key; the id is not generated, so it
 * must be set before persisting.
 */
package br.gov.bradebex.esus.model.res.odonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of dental consultation.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_consulta_odonto")
public class TipoConsultaOdonto {

	@Id
	@Column(name = "co_tipo_consulta_odonto")
	private Long id;
}
