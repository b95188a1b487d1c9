/*
 * Looks up Cidadao rows through the shared DAO, by primary key with find and by CPF or CNS with a
 * QueryDSL query on the cidadao path. A null id, or a null or blank key, returns null without any
 * query. When several rows share a CPF or CNS, fetchFirst returns only one of them.
 */
package br.gov.bradebex.esus;

import static br.ufsc.bridge.pec.model.cidadao.q4.QCidadao.cidadao;

import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import org.springframework.stereotype.Service;

/**
 * Finds citizens by id, CPF or CNS; null when none.
 */
@Service
@RequiredArgsConstructor
public class CidadaoService {

	private final DAO dao;

	public Cidadao getCidadaoById(Long id) {
		return id == null ? null : dao.find(Cidadao.class, id);
	}

	public Cidadao getCidadaoByCpf(String cpf) {
		return StringUtils.isBlank(cpf) ? null : dao.queryFactory().selectFrom(cidadao).where(cidadao.cpf.eq(cpf)).fetchFirst();
	}

	public Cidadao getCidadaoByCns(String cns) {
		return StringUtils.isBlank(cns) ? null : dao.queryFactory().selectFrom(cidadao).where(cidadao.cns.eq(cns)).fetchFirst();
	}
}
