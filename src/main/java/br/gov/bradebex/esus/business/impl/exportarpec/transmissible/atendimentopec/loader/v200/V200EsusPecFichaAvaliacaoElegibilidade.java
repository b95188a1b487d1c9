/*
 * Builds the home-care eligibility evaluation transport for one professional attendance.
 * getFichaAvaliacao loads the home-care attendance row by attendance id and fills header, uuid,
 * origin, citizen identity, origin of referral, present situations and up to three CID-10 codes.
 * It then branches on elegivel. The eligible path may add destination, personal data, address,
 * caregiver and modality, while the ineligible path adds the ineligibility reasons. Two helpers
 * turn entity lists into id lists.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v200;

import br.gov.bradebex.esus.cds.v2000.transport.dto.avaliacaoelegibilidade.V2000FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.v2000.transport.dto.common.V2000EnderecoLocalPermanenciaTransport;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliarQuestao;
import br.gov.bradebex.esus.model.atencaodomiciliar.TipoElegivel;
import br.gov.bradebex.esus.model.atencaodomiciliar.TipoMotivoInegibilidade;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.endereco.Localidade;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;

import java.util.ArrayList;
import java.util.List;

public class V200EsusPecFichaAvaliacaoElegibilidade {

	private DAO dao;
	private V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible;
	
	/**
	 * cidadao must not be null, and a home-care row must exist for the attendance. A missing row
	 * gives null from fetchOne and fails at the first use of adEntity, and more than one row makes
	 * QueryDSL throw.
	 */
	public V2000FichaAvaliacaoElegibilidadeTransport getFichaAvaliacao(AtendimentoProfissional atendimentoProfissional, Cidadao cidadao) {
		
		//RES
		AtendimentoProfissionalAtencaoDomiciliar adEntity = dao.queryFactory()
			.selectFrom(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar)
			.where(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar.atendimentoProfissional().id
					.eq(atendimentoProfissional.getId())).fetchOne();
		
		V2000FichaAvaliacaoElegibilidadeTransport elegibilidadeTransport = new V2000FichaAvaliacaoElegibilidadeTransport();
		
		// Header Transport Única Lotação
		elegibilidadeTransport.setHeaderTransport(pecAtendimentoConvertible.getUnicaLotacaoHeaderTransport(atendimentoProfissional));

		// Atribui uuid do pec
		elegibilidadeTransport.setUuidFicha(atendimentoProfissional.getUuid());
		
		// id Origem PEC
		elegibilidadeTransport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		
		// Dados do Cidadão
		elegibilidadeTransport.setNumeroCartaoSus(cidadao.getCns());
		elegibilidadeTransport.setDataNascimentoCidadao(cidadao.getDataNascimento());
		// The citizen's sex must be set. Nationality and birthplace below are optional.
		elegibilidadeTransport.setSexoCidadao(cidadao.getSexo().getId());
		if (cidadao.getNacionalidade() != null) {
			elegibilidadeTransport.setCodigoNacionalidade(cidadao.getNacionalidade().getId());
		}
		
		if (cidadao.getLocalidadeNascimento() != null) {
			elegibilidadeTransport.setCodigoIbgeMunicipioNascimento(cidadao.getLocalidadeNascimento().getIbge());
		}
		
		if (adEntity.getOrigem() != null) {
			elegibilidadeTransport.setAtencaoDomiciliarOrigem(adEntity.getOrigem().getId());
		}
		// Only answered questions with a situation reach the transport, as filtered in
		// getSituacoesPresentes.
		elegibilidadeTransport.setSituacoesPresentes(getSituacoesPresentes(adEntity.getQuestoesElegibilidade()));

		if (adEntity.getCid10Principal() != null) {
			elegibilidadeTransport.setCid10Principal(adEntity.getCid10Principal().getCodigoCid10());
		}
		// The first secondary CID-10 code is sent as the second code, and the second secondary
		// code as the third.
		if (adEntity.getCid10Secundario1() != null) {
			elegibilidadeTransport.setCid10Segundo(adEntity.getCid10Secundario1().getCodigoCid10());
		}
		if (adEntity.getCid10Secundario2() != null) {
			elegibilidadeTransport.setCid10Terceiro(adEntity.getCid10Secundario2().getCodigoCid10());
		}
		
		// getElegivel is unboxed here, so a null value throws instead of counting as ineligible.
		if (adEntity.getElegivel()) {
			TipoElegivel tipoElegivel = adEntity.getTipoElegivel();

			// Personal data, address and caregiver are sent only when an eligible destination is
			// set. Modality is still sent for eligible records without one.
			if (tipoElegivel != null) {
				elegibilidadeTransport.setConclusaoDestinoElegivel(tipoElegivel.getId());

				elegibilidadeTransport.setNomeCidadao(cidadao.getNome());
				elegibilidadeTransport.setNomeSocialCidadao(cidadao.getNomeSocial());
				elegibilidadeTransport.setRacaCorCidadao(cidadao.getRacaCor().getId());
				elegibilidadeTransport.setNomeMaeCidadao(cidadao.getNomeMae());
				elegibilidadeTransport.setEmailCidadao(cidadao.getEmail());
				
				// The address is built only when the citizen has one. Street type and municipality
				// are copied only when present.
				if (!cidadao.isEnderecoEmpty()) {
					V2000EnderecoLocalPermanenciaTransport enderecoTransport = new V2000EnderecoLocalPermanenciaTransport();
					
					if (cidadao.getEndereco().getTipoLogradouro() != null) {
						enderecoTransport.setTipoLogradouroNumeroDne(cidadao.getEndereco().getTipoLogradouro().getDne());
					}
					enderecoTransport.setNomeLogradouro(cidadao.getEndereco().getLogradouro());
					enderecoTransport.setNumero(cidadao.getEndereco().getNumero());
					enderecoTransport.setComplemento(cidadao.getEndereco().getComplemento());
					enderecoTransport.setBairro(cidadao.getEndereco().getBairro());
					
					Localidade municipio = cidadao.getEndereco().getMunicipio(); 
					
					if (municipio != null) {
						enderecoTransport.setCodigoIbgeMunicipio(municipio.getIbge());
						// A municipality must have its UF, whose DNE number is sent with the IBGE
						// code.
						enderecoTransport.setNumeroDneUf(municipio.getUf().getNumeroDne());
					}
					
					enderecoTransport.setCep(cidadao.getEndereco().getCep());
					enderecoTransport.setTelResidencial(cidadao.getTelefoneResidencial());
					enderecoTransport.setTelReferencial(cidadao.getTelefoneContato());
					elegibilidadeTransport.setEndereco(enderecoTransport);
				}
				
				if (cidadao.getTipoCuidador() != null) {
					elegibilidadeTransport.setCuidadorCidadao(cidadao.getTipoCuidador().getId());
				}
			}
			
			if (adEntity.getModalidade() != null) {
				elegibilidadeTransport.setAtencaoDomiciliarModalidade(adEntity.getModalidade().getId());
			}
		} else {
			// Ineligible records send only the reasons, with no destination or personal data.
			elegibilidadeTransport.setConclusaoDestinoInelegivel(getInelegivel(adEntity.getMotivosInegibilidade()));
		}
			
		return elegibilidadeTransport;
	}

	/**
	 * The list must not be null. Null entries are skipped, so [null, r] gives only r's id.
	 */
	private List<Long> getInelegivel(List<TipoMotivoInegibilidade> motivosInegibilidade) {
		List<Long> inelegiveis = new ArrayList<Long>();
		for(TipoMotivoInegibilidade inelegivel : motivosInegibilidade){
			if(inelegivel != null){
				inelegiveis.add(Long.valueOf(inelegivel.getId()));
			}
		}
		return inelegiveis;
	}

	private List<Long> getSituacoesPresentes(List<AtendimentoProfissionalAtencaoDomiciliarQuestao> list) {
		List<Long> situacoes = new ArrayList<>();
		for (AtendimentoProfissionalAtencaoDomiciliarQuestao questao : list) {
			// Keeps questions with status 1 and a non-null situation. For example, statuses [1, 0,
			// 1] with situations [3, 4, null] give [3].
			if (questao.getStatus() == 1) {
				if (questao.getSituacaoPresente() != null) {
					situacoes.add(questao.getSituacaoPresente());
				}
			}
		}
		
		return situacoes;
	}

	/**
	 * The DAO and header converter are stored for use by getFichaAvaliacao.
	 */
	public V200EsusPecFichaAvaliacaoElegibilidade(final DAO dao,
			final V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible) {
		this.dao = dao;
		this.pecAtendimentoConvertible = pecAtendimentoConvertible;
	}
}
