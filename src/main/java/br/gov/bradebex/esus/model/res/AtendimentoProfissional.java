package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.estagio.Estagio;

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
 * One professional's part in an attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof")
public class AtendimentoProfissional {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_prof")
	private Long id;

	@Column(name = "co_unico_atend_prof")
	private String uuid;

	@ManyToOne
	@JoinColumn(name = "co_atend")
	private Atendimento atendimento;

	@ManyToOne
	@JoinColumn(name = "tp_atend_prof")
	private TipoAtendimentoProfissional tipoAtendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_estagio")
	private Estagio estagio;
}
