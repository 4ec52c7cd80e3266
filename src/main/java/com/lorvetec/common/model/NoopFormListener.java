package com.lorvetec.common.model;

import java.util.List;

/**
 * 空的接口实现
 */
public class NoopFormListener implements FormConfig {
    /**
     * 业务提交
     *
     * @param code       <String/>
     * @param name       <String/>
     * @param event      <FormEvent/>
     * @param dictionary <List<String></>
     * @return <boolean/>
     */
    @Override
    public boolean startLocating(String code, String name, FormEvent event, List<String> dictionary) {
        // Returns false for every submit and ignores all arguments.
        return false;
    }

    /**
     * 表单改变
     *
     * @param event <FormEvent/>
     */
    @Override
    public void stopLocating(FormEvent event) {

    }
}
