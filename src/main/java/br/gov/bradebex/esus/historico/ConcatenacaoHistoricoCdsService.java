/*
 * Finds history headers in a time window that belong to the same citizen, professional and day,
 * and links them under one parent header. The query keeps only group heads or unlinked headers.
 * Rows are ordered so that grouping sees them by time, and each group of more than one gets its
 * head set as the parent of its unlinked members. The returned ids let the caller exclude those
 * headers from later calls.
 */
package br.gov.bradebex.esus.historico;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.exception.ProcessamentoHistoricoCdsException;
import br.gov.bradebex.esus.model.res.HistoricoCabecalho;
import br.gov.bradebex.esus.model.res.q4.QHistoricoCabecalho;
import br.ufsc.bridge.pec.data.DAO;

import com.querydsl.core.BooleanBuilder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Joins the history headers of one citizen with one professional on one day under the earliest of
 * them.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class ConcatenacaoHistoricoCdsService {

	private final DAO dao;

	/**
	 * Joins the headers attended between inicio and fim that are not joined yet and not in
	 * jaConcatenadas, under the head of their group (the header that is its own parent) when a
	 * former run made one, else under the earliest; returns the ids it joined.
	 */
	public List<Long> concatenar(List<Long> jaConcatenadas, Timestamp inicio, Timestamp fim) throws ProcessamentoHistoricoCdsException {
		QHistoricoCabecalho cabecalho = QHistoricoCabecalho.historicoCabecalho;
		// Both ends of the window are included. Headers already linked under some other parent are
		// left out, and so are headers missing the citizen or professional number, because those
		// numbers make up the group key.
		BooleanBuilder where = new BooleanBuilder(cabecalho.dtAtendimento.between(inicio, fim))
				.and(cabecalho.coHistoricoCabecalhoPai.isNull().or(cabecalho.coHistoricoCabecalhoPai.eq(cabecalho.id)))
				.and(cabecalho.nuCpfCnsCidadao.isNotNull())
				.and(cabecalho.nuCnsProfissional.isNotNull());
		// The exclusion is added only when there is something to exclude.
		if (!jaConcatenadas.isEmpty()) {
			where.and(cabecalho.id.notIn(jaConcatenadas));
		}
		// The key is the citizen number, the professional number and the attendance date passed
		// through EsusDataUtil.normalizeTime. LinkedHashMap keeps groups in first-seen order, and
		// the ascending date and id order puts each group's earliest header first.
		Map<List<Object>, List<HistoricoCabecalho>> grupos = dao.queryFactory().selectFrom(cabecalho).where(where)
				.orderBy(cabecalho.dtAtendimento.asc(), cabecalho.id.asc()).fetch().stream()
				.collect(Collectors.groupingBy(c -> Arrays.asList(c.getNuCpfCnsCidadao(), c.getNuCnsProfissional(),
						EsusDataUtil.normalizeTime(c.getDtAtendimento(), true)), LinkedHashMap::new, Collectors.toList()));

		List<Long> concatenadas = new ArrayList<>();
		for (List<HistoricoCabecalho> grupo : grupos.values()) {
			if (grupo.size() > 1) {
				// Take headers 10 (08:00), 12 (09:00) and 11 (14:00) of one key with no head yet.
				// The parent is 10, and all three get parent 10, including 10 itself, which makes
				// it the head on later runs. If 10 is already its own parent, a new header 15 gets
				// 10 and only 15 is returned.
				Long pai = grupo.stream().filter(c -> c.getId().equals(c.getCoHistoricoCabecalhoPai())).findFirst().orElse(grupo.get(0)).getId();
				for (HistoricoCabecalho c : grupo) {
					if (c.getCoHistoricoCabecalhoPai() == null) {
						c.setCoHistoricoCabecalhoPai(pai);
						concatenadas.add(c.getId());
					}
				}
			}
		}
		return concatenadas;
	}
}
