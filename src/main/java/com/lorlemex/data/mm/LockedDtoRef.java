/*
 * Keeps its dto in a field alongside the id, so getDtoOrNull returns whatever was last passed in,
 * null included.
 */
package com.lorlemex.data.mm;

/**
 * Dto reference that holds its dto directly.
 */
public class LockedDtoRef<DtoType extends AbstractDto> extends AbstractDtoRef<DtoType> {
    protected DtoType dto;
    
    public LockedDtoRef(long id, DtoType dto) {
       super(id);
       this.dto = dto;
    }
    
    @Override
    public void setDto(DtoType dto) {
        this.dto = dto;
    }

    @Override
    public DtoType getDtoOrNull() {
        return dto;
    }

}
