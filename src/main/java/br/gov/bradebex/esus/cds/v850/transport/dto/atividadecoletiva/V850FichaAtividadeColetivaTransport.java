/*
 * Holds one group activity under a single-professional header. It has the place fields inep,
 * cnesLocalAtividade and outraLocalidade and one procedure code. Themes, audiences and practices
 * are lists of codes, and professionals and participants are lists of rows. Nothing here checks
 * numParticipantes against participantes.
 */
package br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva;

import br.gov.bradebex.esus.cds.transport.dto.atividadecoletiva.ProfissionalCboRowItemTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.ufsc.bridge.metafy.Metafy;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The group activity form (layout 7.0.0 to 8.5.0).
 */
@Getter
@Setter
@Metafy
public class V850FichaAtividadeColetivaTransport {

	private UnicaLotacaoHeaderTransport headerTransport;
	private String uuidFicha;
	private Integer tbCdsOrigem;
	private Long turno;
	private Integer numParticipantes;
	private Long atividadeTipo;
	private Long inep;
	private String cnesLocalAtividade;
	private String outraLocalidade;
	private String procedimento;
	private Boolean pseEducacao;
	private Boolean pseSaude;
	private List<ProfissionalCboRowItemTransport> profissionais;
	private List<Long> temasParaReuniao;
	private List<Long> publicoAlvo;
	private List<Long> temasParaSaude;
	private List<Long> praticasEmSaude;
	private List<V850ParticipanteRowItemTransport> participantes;
	/**
	 * This is a primitive int, so it is 0 rather than null when it is never set.
	 */
	private int numAvaliacoesAlteradas;
}
