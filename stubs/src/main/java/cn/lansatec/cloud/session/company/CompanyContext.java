package cn.lansatec.cloud.session.company;

import lombok.Data;

/**
 * Stand-in for the platform framework's company part of a call: the company (business) id and name.
 */
@Data
public class CompanyContext {

    private String companyId;

    private String companyName;
}
