/*
 * Callback that receives the CategoryDto the user tapped in a CategoryPicker.
 */
package com.lorlemex.core.comp;

import com.lorlemex.data.mm.dto.CategoryDto;

public interface CategoryPickerListener {
    public void categorySelected(CategoryDto dto);
}
