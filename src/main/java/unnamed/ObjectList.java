package unnamed;

import java.util.Vector;

//     Список объектов индекса. При регистрации объект получает свой номер
// в этом списке.
//__________________________________________________________________________________________
public final class ObjectList {    

    // Список объектов, попавших в данный раздел.
    private Vector items;
    
            ///////////////////////////////////////////////////////////////////////////////
    public ObjectList(){
        // Item positions serve as object indices, so items are only ever appended here.
        items = new Vector();
    }
    
            ///////////////////////////////////////////////////////////////////////////////
    // Конструктор копии.

    public ObjectList(ObjectList inputList){
        // The copy holds the same object references, so the index values stored on those objects
        // also apply to the new list.
        items = new Vector();
        for(int i = 0; i < inputList.items.size(); ++i)
            items.addElement(inputList.items.elementAt(i));
    }
    
            ///////////////////////////////////////////////////////////////////////////////
    // Регистрирует за объектом его текущее нахождение в индексируемом пространстве.

    public final void register(ValueNode object){
        // Если индекс объекта указывает на то, что он уже присутствует в списке,
        // повторная регистрация не выполняется.
        if(object.index >= 0) return;

        // The new index equals the count before adding, so indices go 0, 1, 2 in order of
        // registration; a negative index means not yet registered.
        object.index = items.size();
        items.addElement(object);
    }
    
            ///////////////////////////////////////////////////////////////////////////////
    // Возвращает список зарегистрированных объектов.

    public final Vector getItems(){
        // The live vector is returned, so a caller removing items would break the match between
        // each object's index and its position.
        return items;
    }
};
