/*
 * Maps tb_estagio, linking one professional to one CBO through the co_prof and co_cbo foreign
 * keys, under an identity key generated on insert. Both links are many-to-one, so the same
 * professional or CBO may appear in several internships.
 */
package br.ufsc.bridge.pec.model.estagio;

import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.profissional.Profissional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An internship: the intern and the CBO they work under.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_estagio")
public class Estagio {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_estagio")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_prof")
	private Profissional profissional;

	@ManyToOne
	@JoinColumn(name = "co_cbo")
	private Cbo cbo;
}
