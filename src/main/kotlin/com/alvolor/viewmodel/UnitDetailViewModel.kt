package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.Contract
import com.alvolor.model.PropertyUnit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads a [PropertyUnit] by id, looks up the parent property's name, and pulls the
 * [Contract] rows for the unit.
 */
class UnitDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as MyPropertiesApplication).repository

    private val _unit = MutableStateFlow<PropertyUnit?>(null)
    val unit: StateFlow<PropertyUnit?> = _unit.asStateFlow()

    private val _propertyName = MutableStateFlow("")
    val propertyName: StateFlow<String> = _propertyName.asStateFlow()

    private val _contracts = MutableStateFlow<List<Contract>>(emptyList())
    val contracts: StateFlow<List<Contract>> = _contracts.asStateFlow()

    /** Last unit id we loaded — used by [deleteContract] to refresh after cascade-delete. */
    private var currentUnitId: UUID? = null

    fun load(unitId: UUID) {
        // Set before the coroutine starts so that deleteContract can refresh this unit even while
        // its first load is still running.
        currentUnitId = unitId
        viewModelScope.launch {
            val loadedUnit = repository.getUnitById(unitId)
            _unit.value = loadedUnit
            // A missing unit clears the contracts, so rows from an earlier unit are not left on
            // screen.
            if (loadedUnit == null) {
                _contracts.value = emptyList()
                return@launch
            }
            val property = repository.getPropertyById(loadedUnit.idProperty)
            // A missing parent property shows as an empty name, not null.
            _propertyName.value = property?.name.orEmpty()
            _contracts.value = repository.getContractsByUnit(unitId)
        }
    }

    /**
     * Deletes a contract with full cascade and refreshes the displayed list.
     */
    fun deleteContract(contract: Contract) {
        viewModelScope.launch {
            repository.deleteContractCascade(contract)
            // load starts a fresh coroutine and reads the latest id at this point. If load was
            // called for another unit in the meantime, that unit is the one refreshed.
            currentUnitId?.let { load(it) }
        }
    }
}
