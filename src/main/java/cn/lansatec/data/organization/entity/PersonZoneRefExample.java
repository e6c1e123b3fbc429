/*
 * Query criteria holder. Callers call createCriteria and then chain andPersonIdEqualTo on the
 * result. Only the first Criteria created while the list is empty is stored, so a Criteria from
 * any later call is returned without being added.
 */
package cn.lansatec.data.organization.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * PERSON_ZONE_REF 的查询条件，各 Criteria 之间为 OR
 */
@Data
public class PersonZoneRefExample {

    /**
     * Starts empty, and createCriteria adds at most one element to it, since it adds only when the
     * list is empty.
     */
    private List<Criteria> oredCriteria = new ArrayList<>();

    /** 首次调用时加入 oredCriteria */
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Registers only the first Criteria. A second call returns a new Criteria that is never
        // added, so conditions set on it have no effect on this example.
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    /**
     * 一组以 AND 连接的条件
     */
    @Data
    public static class Criteria {

        private String personId;

        public Criteria andPersonIdEqualTo(String value) {
            // Rejects null with a RuntimeException, so a stored condition never holds a null
            // person id.
            if (value == null) {
                throw new RuntimeException("Value for personId cannot be null");
            }
            this.personId = value;
            return this;
        }

        /**
         * A Criteria counts as valid only once a person id has been set, so a fresh one from
         * createCriteria is not valid.
         */
        public boolean isValid() {
            return personId != null;
        }
    }
}
