/*
 * Reads the codes a form header needs for one lotação in a single query and projects them straight
 * into a LotacaoSelectDto instead of loading the entities.
 */
package br.gov.bradebex.esus;

import static br.ufsc.bridge.pec.model.cbo.q4.QCbo.cbo;
import static br.ufsc.bridge.pec.model.endereco.q4.QLocalidade.localidade;
import static br.ufsc.bridge.pec.model.equipe.q4.QEquipe.equipe;
import static br.ufsc.bridge.pec.model.lotacao.q4.QLotacao.lotacao;
import static br.ufsc.bridge.pec.model.profissional.q4.QProfissional.profissional;
import static br.ufsc.bridge.pec.model.unidadesaude.q4.QUnidadeSaude.unidadeSaude;

import br.gov.bradebex.esus.user.LotacaoSelectDto;
import br.gov.bradebex.esus.user.MLotacaoSelectDto;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.querydsl.selection.Select;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LotacaoService {

	private final DAO dao;

	/** The lotação's unit (CNES, municipality), professional, CBO and team; null when absent. */
	public LotacaoSelectDto getSelectDto(Long lotacaoId) {
		MLotacaoSelectDto meta = MLotacaoSelectDto.meta;
		Select<LotacaoSelectDto> select = new Select<>(LotacaoSelectDto.class);
		// Each as call pairs a joined column with the DTO property it fills, through the generated
		// MLotacaoSelectDto metadata.
		select.as(localidade.ibge, meta.ibge);
		select.as(cbo.cbo2002, meta.codigoCbo2002);
		select.as(unidadeSaude.cnes, meta.cnes);
		select.as(profissional.cns, meta.cns);
		select.as(equipe.ine, meta.ine);
		// Inner joins on the unit, professional and CBO mean that a lotação missing any of them
		// yields null. The left joins keep the row when the unit has no municipality or the
		// lotação no team, leaving ibge or ine null. Filtering by id lets fetchOne see at most one
		// row.
		return dao.queryFactory().select(select).from(lotacao)
				.join(lotacao.unidadeSaude(), unidadeSaude)
				.leftJoin(unidadeSaude.endereco().municipio(), localidade)
				.join(lotacao.profissional(), profissional)
				.join(lotacao.cbo(), cbo)
				.leftJoin(lotacao.equipe(), equipe)
				.where(lotacao.id.eq(lotacaoId))
				.fetchOne();
	}
}
