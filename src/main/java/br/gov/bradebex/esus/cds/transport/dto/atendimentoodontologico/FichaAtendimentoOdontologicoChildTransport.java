/*
 * Holds one citizen's dental attendance: identification, measurements, consultation and
 * surveillance codes, supplies, referrals, exams, prescriptions, and the procedures done with
 * their counts. Coded answers are nullable wrappers and multi-choice answers are lists of codes.
 * problemasCondicoes and procedimentosRealizados start as empty lists; every other list starts as
 * null.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico;

import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.IvcfTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One attendance of a dental attendance form.
 */
@Getter
@Setter
public class FichaAtendimentoOdontologicoChildTransport {

	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
	/**
	 * This field is named dtNascimento here, while the individual attendance uses dataNascimento.
	 * Any copy by property name has to use the spelling of each type.
	 */
	private Date dtNascimento;
	private Long sexo;
	private Long localAtendimento;
	private Boolean necessidadesEspeciais;
	private Boolean gestante;
	private Long tipoAtendimento;
	private Long tipoParticipacaoCidadao;
	private Long tipoParticipacaoProfissionalConvidado;
	private MedicoesTransport medicoes;
	private List<ProblemaCondicaoTransport> problemasCondicoes = new ArrayList<>();
	private List<Long> tiposConsultaOdonto;
	private List<Long> tiposVigilanciaSaudeBucal;
	private List<Long> tiposFornecimOdonto;
	private List<EncaminhamentoExternoTransport> encaminhamentos;
	private List<Long> tiposEncamOdonto;
	private List<OutrosSiaTransport> exame;
	private List<ResultadosExameTransport> resultadosExames;
	private List<MedicamentoTransport> medicamentos;
	private Date dataHoraInicialAtendimento;
	private Date dataHoraFinalAtendimento;
	private String uuidRnds;
	/**
	 * Each entry pairs a procedure code with a count, so a procedure done twice can be one entry
	 * with quantidade 2. The list starts empty rather than null.
	 */
	private List<ProcedimentoQuantidadeTransport> procedimentosRealizados = new ArrayList<>();
	private IvcfTransport ivcf;
}
