/*
 * Holds one shared MaxAgeMap from customer ID strings to MachineInfo; the private constructor
 * keeps INSTANCE the only one.
 */
package com.syrorio.shelp.tech.support;

import com.syrorio.shelp.proxy.types.MachineInfo;

import utils.progtools.collections.MaxAgeMap;

public class CustomerMachineInfoRepository extends MaxAgeMap<String, MachineInfo>
{
    public static final CustomerMachineInfoRepository INSTANCE = new CustomerMachineInfoRepository();

    private CustomerMachineInfoRepository()
    {
        super(1000L*60 * 60, 1000L*60);
    }
}
