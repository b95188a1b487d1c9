/*
 * Finds the CPF and CBO 2002 code of the intern tied to a professional attendance, looked up by
 * the attendance UUID through joins from attendance to internship, then to professional and to
 * CBO. It returns a DTO when at least one of the two values is non-blank, and null otherwise.
 */
package br.gov.bradebex.esus.processamento.command;

import br.gov.bradebex.esus.model.EstagiarioHistoricoCabecalhoDto;
import br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cbo.q4.QCbo;
import br.ufsc.bridge.pec.model.estagio.q4.QEstagio;
import br.ufsc.bridge.pec.model.profissional.q4.QProfissional;

import com.querydsl.core.Tuple;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class EstagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery {

  private final DAO dao;

  public EstagiarioHistoricoCabecalhoDto execute(String coUnicoAtendimentoProfissional) {
    // These are inner joins, so an attendance with no internship, professional or CBO yields no
    // row, and the result is null. QueryDSL's fetchOne throws if more than one row matches.
    Tuple dadosEstagiarioTuple = this.dao.queryFactory().query()
        .select(QProfissional.profissional.cpf, QCbo.cbo.cbo2002).from(QAtendimentoProfissional.atendimentoProfissional)
        .join(QAtendimentoProfissional.atendimentoProfissional.estagio(), QEstagio.estagio)
        .join(QEstagio.estagio.profissional(), QProfissional.profissional)
        .join(QEstagio.estagio.cbo(), QCbo.cbo)
        .where(QAtendimentoProfissional.atendimentoProfissional.uuid.eq(coUnicoAtendimentoProfissional))
        .fetchOne();

    if (dadosEstagiarioTuple != null) {
      String estagiarioCpf = dadosEstagiarioTuple.get(QProfissional.profissional.cpf);
      String estagiarioCbo2002 = dadosEstagiarioTuple.get(QCbo.cbo.cbo2002);


      // A DTO is built even when only one value is non-blank; the other field keeps the blank or
      // null value as read.
      if (StringUtils.isNotBlank(estagiarioCpf) || StringUtils.isNotBlank(estagiarioCbo2002)) {
      EstagiarioHistoricoCabecalhoDto estagiarioHistoricoCabecalhoDto = new EstagiarioHistoricoCabecalhoDto();
        estagiarioHistoricoCabecalhoDto.setCpf(estagiarioCpf);
        estagiarioHistoricoCabecalhoDto.setCbo2002(estagiarioCbo2002);
        return estagiarioHistoricoCabecalhoDto;
      }
    }


      // The same null covers both a missing row and a row where both values are blank, so callers
      // cannot tell these cases apart.
      return null;
  }
}
