package unnamed;

import java.util.Vector;

//     Физический объект сцены: положение, поворот, линейное, угловое и дрейфовое
// смещения, кэш вершин и нормалей корпуса, границы и список контактов.
//__________________________________________________________________________________________
public final class Actor {

    protected Vec2   origin = new Vec2();     // координаты центра тяжести
    protected Vec2   offset = new Vec2();     // линейное смещение
    private   Vec2   drift = new Vec2();      // дрейфовое смещение
    protected int    angle = 0;      // текущий угол поворота модели
    protected int    spin = 0;       // текущий угол смещения
    private   int    driftAngle = 0; // дрейфовый угол смещения
    private   Transform transform = Transform.create(0);      // объект матричного преобразования координат
    private   boolean   rotationEnabled = true; // если true - вращение поддерживается

    boolean active = true;    // если true - актёр является активным
    boolean collidable = true; // если true - актёр поддерживает столкновения
    boolean visible = true;    // если true - актёр отрисовывается

    protected ConvexPolygon     model;    // геометрическая модель актёра
    private   Vec2[] points;   // массив преобразованных абсолютных точек корпуса актёра
    Vec2[] pointOffsets; // массив смещений вершин
    private   boolean     pointsValid = false;        // если - true, точки актуальны
    private   Vec2[] normals;     // массив нормалей к сторонам
    private   boolean     normalsValid = false;      // если true, нормали актуальны
    int       minX = 0;               // абсолютные границы актёра по каждой координате
    int       maxX = 0;
    int       minY = 0;
    int       maxY = 0;
    int                  group = 0;      // номер группы
    private   int        contactCount = 0;
    private Event[] contacts = new Event[8];
    private boolean frozen = false;     // если true - применение сил не действует
    protected   int  slot = -1;
    private   Modifier  modifier = null;   // модификатор поведения
    private static Vec2 scratchPoint = new Vec2();
    private static Transform scratchTransform = new Transform();

    /**
    * Создаёт новый актёр на основе переданной модели с указанной позицией.
    */
    public Actor(int posX, int posY, ConvexPolygon model, boolean active) {
        // Positions are stored in 20.12 fixed point, so whole-unit input is shifted left by 12;
        // for example posX 3 becomes 12288.
        this.origin = new Vec2(posX << 12, posY << 12);

        this.model = model;
        this.initArrays();

        this.active = active;
        // An inactive actor starts frozen, so the apply, damp and move methods ignore it until
        // setAngle clears the flag.
        this.frozen = !active;
    }

    /**
    * Создаёт точную копию заданного актёра.
    */
    private Actor(Actor other) {
        this.model = other.model;
        this.initArrays();

        this.origin = new Vec2(other.origin);
        this.offset = new Vec2(other.offset);
        // setAngle is used instead of a plain field copy so the transform matches the angle and
        // the point cache is invalidated; it also leaves the copy unfrozen.
        this.setAngle(other.angle);
        this.spin = other.spin;
        this.group = other.group;
        this.active = other.active;
        this.rotationEnabled = other.rotationEnabled;
        this.visible = other.visible;
        this.collidable = other.collidable;
        // The modifier is copied rather than shared so the two actors keep separate behaviour
        // state; a null modifier stays null.
        if (other.modifier != null) {
            this.modifier = other.modifier.copy();
        }
    }
    
    /**
     * This constructor leaves model and the arrays unset; read fills them and must call initArrays
     * last.
     */
    private Actor() {
    }

    /**
    * Создаёт и возвращает точную копию этого актёра.
    */
    public final Actor copy() {
        return new Actor(this);
    }

    /**
    * Считывает новый объект актёра из переданного потока ввода.
    */
    public static Actor read(DataReader reader, Vector models, Modifier mods) {
        
        Actor actor = new Actor();
        // The format version decides which optional blocks are in the stream, so these checks must
        // run at exactly these points in the read order.
        if (reader.getVersion() < 1280) {
            reader.skipLegacyData();
        }

        actor.origin = reader.readVec2();
        actor.offset = reader.readVec2();
        actor.setAngle(reader.readInt());
        actor.spin = reader.readInt();
        // The model index is one byte and is looked up in the shared models vector, so all actors
        // that name the same index share one model object.
        actor.model = (ConvexPolygon) models.elementAt(reader.readByte());
        int flags = reader.readByte();
        actor.active = (flags & 0x01) != 0;
        actor.rotationEnabled = (flags & 0x02) != 0;
        // Bits 0x04 and 0x08 are inverted: a set bit turns collisions or drawing off, while a
        // clear bit leaves them on.
        actor.collidable = (flags & 0x04) == 0;
        actor.visible = (flags & 0x08) == 0;
        actor.group = reader.readShort();
        // A modifier is created only for newer streams and only when a prototype is supplied; its
        // stream data is skipped either way.
        if (reader.getVersion() > 1536) {
            reader.skipModifierData();
            if (mods != null) {
                actor.modifier = mods.create();
            }
        }

        // This must come after the model is assigned, because the array sizes come from the
        // model's vertex and axis counts.
        actor.initArrays();
        return actor;
    }

    /**
    * Инициализирует массив точек, приходящихся на вершины корпуса актёра.
    */
    private void initArrays() {
        this.points = new Vec2[this.model.vertices.length];
        this.pointOffsets = new Vec2[this.model.vertices.length];
        
        for (int i = 0; i < this.points.length; i++) {
            this.points[i] = new Vec2();
            this.pointOffsets[i] = new Vec2();
        }

        // axisPairs holds two vertex indices per normal, so there are half as many normals as
        // axisCount entries.
        this.normals = new Vec2[this.model.axisCount / 2];
        for (int i = 0; i < this.normals.length; i++) {
            this.normals[i] = new Vec2();
        }

        // New arrays hold zero vectors, so both caches are marked stale to force a recomputation
        // on first access.
        this.pointsValid = false;
        this.normalsValid = false;
    }

    /**
    * Блокирует вращение актёра.
    */
    public final void disableRotation(boolean apply) {
        // The argument is ignored; the call always disables rotation.
        this.rotationEnabled = false;
    }

    /**
    * Возвращает обратную массу модели для активного актёра, иначе 0.
    */
    public final long getInverseMass() {
        if (this.active) {
            return this.model.inverseMass;
        } else {
            return 0;
        }
    }

    /**
    * Возвращает обратный момент инерции модели для активного актёра, иначе 0.
    */
    public final long getInverseInertia() {
        if (this.active) {
            return this.model.inverseInertia;
        } else {
            return 0;
        }
    }

    /**
    * Сбрасывает кэш точек и нормалей и пересчитывает границы актёра.
    */
    public final void reset() {
        this.pointsValid = false;
        this.normalsValid = false;
        // Bounds are rebuilt from fresh points and are widened by the motion expected over one
        // Physics.timeStep.
        this.updateBounds(Physics.timeStep);
    }

    /**
    * Возвращает вектор, являющийся результатом вращения переданного с учетом актуального состояния данного актёра.
    */
    public final Vec2 transformPoint(Vec2 input) {
        // The model is rotated first and then shifted by origin, so the input is taken relative to
        // the centre of gravity.
        Vec2 result = this.transform.apply(input);
        result.x += this.origin.x;
        result.y += this.origin.y;
        return result;
    }

    /**
    * Вращает переданный вектор с учетом актуального состояния данного актёра.
    */
    public final void transformInto(Vec2 input, Vec2 output) {
        this.transform.apply(input, output);
        output.x += this.origin.x;
        output.y += this.origin.y;
    }

    /**
    * Принимает дельта-точку actor space и возвращает дельта-точку,
    * учитывающую линейное и угловое смещение актёра.
    */
    public final void computeOffsetPoint(Vec2 input, Vec2 output) {
        output.x = input.x;
        output.y = input.y;
        // Rotating by spin comes before adding the linear offset; reversing the order would also
        // rotate the offset.
        output.rotate(this.spin);
        output.x += this.offset.x;
        output.y += this.offset.y;
    }

    /**
    * Принимает дельта-точку actor space и возвращает дельта-точку,
    * учитывающую дрейфовое смещение актёра.
    */
    protected final void computeDriftPoint(Vec2 input, Vec2 output) {
        output.x = input.x;
        output.y = input.y;
        output.rotate(this.driftAngle);
        output.x += this.drift.x;
        output.y += this.drift.y;
    }

    /**
    * Возвращает геометрическую модель актёра.
    */
    public final ConvexPolygon getModel() {
        return this.model;
    }

    /**
    * Возвращает абсолютные точки, соответствующие локальным координатам
    * каждой вершины модели с учётом актуального состояния актёра.
    */
    public final Vec2[] getPoints() {
        if (!this.pointsValid) {
            // The points are computed lazily and cached until the angle changes or reset runs;
            // setOrigin does not clear this cache.
            this.model.transformVertices(this.origin, this.transform, this.points);
            this.pointsValid = true;
        }
        return this.points;
    }

    /**
    * Возвращает перпендикулярные векторы к связывающим отрезкам,
    * рассчитанные с учетом актуального состояния актёра.
    */
    public final Vec2[] getNormals() {
        if (!this.normalsValid) {
            if (!this.pointsValid) {
                // Normals are built from the cached points, so those points must be current first.
                this.getPoints();
            }
            // A negative entry in axisPairs ends the list early; normals past it keep their
            // earlier values.
            for (int i = 0; i < this.normals.length && this.model.axisPairs[i << 1] >= 0; i++) {
                this.normals[i].setDifference(
                    this.points[this.model.axisPairs[i << 1]],
                    this.points[this.model.axisPairs[(i << 1) + 1]]);
                this.normals[i].normalize();
                // A quarter turn of the normalized edge direction gives the unit perpendicular to
                // that side.
                this.normals[i].rotateQuarter();
            }
            this.normalsValid = true;
        }
        return this.normals;
    }

    /**
    * Возвращает объект матричного преобразования,
    * актуальный для текущего угла поворота модели.
    */
    public final Transform getTransform() {
        return this.transform;
    }

    /**
    * Возвращает актуальные координаты центра модели актёра.
    */
    public final Vec2 getOrigin() {
        return this.origin;
    }

    /**
    * Устанавливает угол поворота заданного актёра.
    */
    public final void setAngle(int value) {
        // The angle is wrapped before the transform uses it, so the stored angle stays in the
        // canonical range.
        this.angle = AngleMath.wrapAngle(value);
        this.transform.setAngle(this.angle);
        this.pointsValid = false;
        this.normalsValid = false;
        // Any change of angle unfreezes the actor, so forces can act on it again.
        this.frozen = false;
    }

    /**
    * Задаёт новую позицию центра тяжести для данного актёра.
    */
    public final void setOrigin(Vec2 pos) {
        // The vector is stored by reference, so later changes to pos move the actor; the point
        // cache is not cleared here.
        this.origin = pos;
    }

    /**
    * Конвертирует заданную силу в импульс и приводит к линейному смещению модели.
    */
    public final void applyForce(Vec2 impulse) {
        if (!this.active || this.frozen) {
            return;
        }
        this.offset.addScaled(impulse, Physics.timeStep);
    }

    /**
    * Конвертирует заданную силу в импульс,
    * приводит к угловому смещению модели и линейному дрейфу.
    */
    public final void applyTorque(Vec2 impulse, Vec2 force) {
        if (!this.active || this.frozen) {
            return;
        }
        if (this.rotationEnabled) {
            // The 2D cross product of the lever arm and the impulse, scaled down by 12 bits twice,
            // turns the torque into a spin change through the inverse inertia. The minus sign
            // matches how moveByOffset subtracts spin from the angle.
            this.spin -= (int) ((((long) force.x * (long) impulse.y - (long) force.y * (long) impulse.x) >> 12)
                * this.model.inverseInertia >> 12);
        }
        // The inverse mass and the impulse are both fixed point, so their product is shifted by 24
        // bits. The long arithmetic avoids 32-bit overflow before the shift.
        this.offset.x += (int) ((long) this.model.inverseMass * (long) impulse.x >> 24);
        this.offset.y += (int) ((long) this.model.inverseMass * (long) impulse.y >> 24);
    }

    /**
    * Снимает прикладываемый каким-либо образом
    * линейный импульс и угловое смещение модели.
    */
    final void releaseTorque(Vec2 impulse, Vec2 force) {
        if (!this.active || this.frozen) {
            return;
        }
        if (this.rotationEnabled) {
            // This is the exact opposite of applyTorque, so applying and then releasing the same
            // pair gives back the earlier spin, apart from rounding.
            this.spin += (int) ((((long) force.x * (long) impulse.y - (long) force.y * (long) impulse.x) >> 12)
                * this.model.inverseInertia >> 12);
        }
        // The product is negated before the shift. An arithmetic right shift rounds toward
        // negative infinity, so the result can differ by one unit from subtracting the applyTorque
        // term.
        this.offset.x += (int) ((-(long) this.model.inverseMass * (long) impulse.x) >> 24);
        this.offset.y += (int) ((-(long) this.model.inverseMass * (long) impulse.y) >> 24);
    }

    /**
    * Конвертирует заданную силу в импульс и приводит к угловому смещению и дрейфу модели.
    */
    public final void applyDriftTorque(Vec2 impulse, Vec2 force) {
        if (!this.active || this.frozen) {
            return;
        }
        if (this.rotationEnabled) {
            // The same torque formula as applyTorque, but it builds up the separate drift state
            // that moveByDrift uses once and then clears.
            this.driftAngle -= (int) ((((long) force.x * (long) impulse.y
                - (long) force.y * (long) impulse.x) >> 12) * this.model.inverseInertia >> 12);
        }
        this.drift.x += (int) ((long) this.model.inverseMass * (long) impulse.x >> 24);
        this.drift.y += (int) ((long) this.model.inverseMass * (long) impulse.y >> 24);
    }

    /**
    * Снимает прикладываемый каким-либо образом
    * дрейфовый импульс и угловое дрейфовое смещение.
    */
    final void releaseDriftTorque(Vec2 impulse, Vec2 force) {
        if (!this.active || this.frozen) {
            return;
        }
        if (this.rotationEnabled) {
            this.driftAngle += (int) ((((long) force.x * (long) impulse.y
                - (long) force.y * (long) impulse.x) >> 12) * this.model.inverseInertia >> 12);
        }
        this.drift.x += (int) ((-(long) this.model.inverseMass * (long) impulse.x) >> 24);
        this.drift.y += (int) ((-(long) this.model.inverseMass * (long) impulse.y) >> 24);
    }

    /**
    * Конвертирует заданную силу в импульс и приводит к линейному смещению модели.
    */
    public final void applyOffsetForce(Vec2 impulse) {
        if (!this.active || this.frozen) {
            return;
        }
        this.offset.x += (int) ((long) this.model.inverseMass * (long) impulse.x >> 24);
        this.offset.y += (int) ((long) this.model.inverseMass * (long) impulse.y >> 24);
    }

    /**
    * Уменьшает угловое смещение модели на величину, пропорциональную заданному значению.
    */
    public final void dampSpin(int scale) {
        if (!this.active || !this.rotationEnabled || this.frozen) {
            return;
        }
        // scale is a fixed-point torque amount; the spin change is that amount times the inverse
        // inertia, shifted by 12 bits.
        this.spin -= (int) ((long) this.model.inverseInertia * (long) scale >> 12);
    }

    /**
    * Перемещает и поворачивает модель на линейное и угловое смещение за заданный шаг.
    */
    public final void moveByOffset(int scale) {
        if (!this.active || this.frozen) {
            return;
        }
        // The offset works as a velocity: origin moves by offset times scale, and the angle turns
        // by spin times scale over 4096.
        this.origin.addScaled(this.offset, scale);
        this.setAngle(this.angle - (int) ((long) this.spin * (long) scale >> 12));
    }

    /**
    * Перемещает и поворачивает модель на дрейфовое смещение за заданный шаг
    * и обнуляет дрейф.
    */
    public final void moveByDrift(int scale) {
        if (!this.active || this.frozen) {
            return;
        }
        scratchPoint.x = this.drift.x;
        scratchPoint.y = this.drift.y;
        scratchPoint.scale(scale);
        this.origin.x += scratchPoint.x;
        this.origin.y += scratchPoint.y;
        this.setAngle(this.angle - (int) ((long) this.driftAngle * (long) scale >> 12));
        // Drift is used only once: after it moves the actor it is cleared, unlike offset and spin,
        // which persist.
        this.driftAngle = 0;
        this.drift.setComponents(0, 0);
    }

    /**
    * Рассчитывает и задаёт текущие границы модели и
    * расширяет их с учётом текущего угла поворота и смещения за шаг.
    */
    protected final void updateBounds(int dt) {
        Vec2[] points = this.getPoints();
        // Bounds start from the first vertex, so the model must have at least one vertex.
        this.minX = this.maxX = points[0].x;
        this.minY = this.maxY = points[0].y;

        // In a composite model each child's vertices take up a contiguous range of the shared
        // point array, starting at its offset.
        if (this.model instanceof CompositeIndex) {
            CompositeIndex compositeModel = (CompositeIndex) this.model;
            for (int i = 0; i < compositeModel.children.length; i++) {
                this.expandBounds(compositeModel.children[i],
                    compositeModel.offsets[i], dt);
            }
        } else {
            this.expandBounds(this.model, 0, dt);
        }
    }

    /**
    * Расширяет границы возможного актуального состояния данного
    * актёра с учетом тенденций смещения, сформированных силами.
    */
    private final void expandBounds(ConvexPolygon model, int index, int dt) {
        Vec2[] points = this.getPoints();
        if (model.vertices.length > 1) {
            // This is the angle the actor will have after dt, computed the same way as in
            // moveByOffset.
            int nextAngle = AngleMath
                .wrapAngle(this.angle - (int) ((long) this.spin * (long) dt >> 12));
            scratchTransform.setAngle(nextAngle);
            Vec2[] mv = model.vertices;
            Vec2 paddedPosition;
            (paddedPosition = scratchPoint).x = this.origin.x;
            paddedPosition.y = this.origin.y;
            paddedPosition.addScaled(this.offset, dt);

            for (int j = 0; j < model.vertices.length; j++) {
                scratchTransform.apply(
                    mv[j],
                    this.pointOffsets[index + j]);
                this.pointOffsets[index + j].x += paddedPosition.x;
                this.pointOffsets[index + j].y += paddedPosition.y;
                // pointOffsets[k] ends up as each vertex's predicted displacement over dt, current
                // position subtracted.
                this.pointOffsets[index + j].subtract(points[index + j]);
            }

            int end = index + model.vertices.length;
            for (int k = index; k < end; k++) {
                if (this.minX > points[k].x) {
                    this.minX = points[k].x;
                }
                if (this.maxX < points[k].x) {
                    this.maxX = points[k].x;
                }
                if (this.minY > points[k].y) {
                    this.minY = points[k].y;
                }
                if (this.maxY < points[k].y) {
                    this.maxY = points[k].y;
                }
                // The box covers both the current vertex and its predicted position, so a moving
                // actor's bounds cover its whole step.
                if (this.minX > points[k].x + this.pointOffsets[k].x) {
                    this.minX = points[k].x + this.pointOffsets[k].x;
                }
                if (this.maxX < points[k].x + this.pointOffsets[k].x) {
                    this.maxX = points[k].x + this.pointOffsets[k].x;
                }
                if (this.minY > points[k].y + this.pointOffsets[k].y) {
                    this.minY = points[k].y + this.pointOffsets[k].y;
                }
                if (this.maxY < points[k].y + this.pointOffsets[k].y) {
                    this.maxY = points[k].y + this.pointOffsets[k].y;
                }
            }
        } else {
            // A single-vertex model is treated as a circle of boundRadius around origin, swept by
            // offset over dt.
            int offX = (int) ((long) this.offset.x * (long) dt >> 12);
            int offY = (int) ((long) this.offset.y * (long) dt >> 12);
            if (this.minX > this.origin.x - model.boundRadius) {
                this.minX = this.origin.x - model.boundRadius;
            }
            if (this.maxX < this.origin.x + model.boundRadius) {
                this.maxX = this.origin.x + model.boundRadius;
            }
            if (this.minY > this.origin.y - model.boundRadius) {
                this.minY = this.origin.y - model.boundRadius;
            }
            if (this.maxY < this.origin.y + model.boundRadius) {
                this.maxY = this.origin.y + model.boundRadius;
            }
            if (this.minX > this.origin.x - model.boundRadius + offX) {
                this.minX = this.origin.x - model.boundRadius + offX;
            }
            if (this.maxX < this.origin.x + model.boundRadius + offX) {
                this.maxX = this.origin.x + model.boundRadius + offX;
            }
            if (this.minY > this.origin.y - model.boundRadius + offY) {
                this.minY = this.origin.y - model.boundRadius + offY;
            }
            if (this.maxY < this.origin.y + model.boundRadius + offY) {
                this.maxY = this.origin.y + model.boundRadius + offY;
            }
            // For a circle, the stored displacement is the velocity scaled by dt, taken without
            // rotation.
            this.pointOffsets[index].x = this.offset.x;
            this.pointOffsets[index].y = this.offset.y;
            this.pointOffsets[index].scale(dt);
        }
    }

    /**
    * Ослабляет линейное и угловое смещение актёра умножением
    * на заданные коэффициенты (0x1000 и больше - без изменений).
    */
    protected final void damp(int offsetScale, int spinScale) {
        // Factors are in 1/4096 units; for example 0x0800 halves the offset.
        if (offsetScale < 0x1000) {
            this.offset.scale(offsetScale);
        }
        if (spinScale < 0x1000) {
            this.spin = (int) ((long) this.spin * (long) spinScale >> 12);
        }
    }

    /**
    * Возвращает контакты актёра в общий пул и очищает их список.
    */
    protected final void recycleContacts() {
        for (int i = 0; i < this.contactCount; i++) {
            // A contact goes back to the pool only once and only while the pool has room;
            // otherwise the slot is just dropped.
            if (!this.contacts[i].pooled
             && Physics.eventPoolSize < Physics.eventPool.length) {
                Physics.eventPool[Physics.eventPoolSize++] = this.contacts[i];
                this.contacts[i].pooled = true;
            }
            this.contacts[i] = null;
        }
        this.contactCount = 0;
    }

    /**
    * Добавляет к актуальным контактам новое событие.
    */
    protected final void addContact(Event contact) {
        // Only eight contacts are kept; any more are silently ignored.
        if (this.contactCount < 8) {
            this.contacts[this.contactCount] = contact;
            this.contactCount++;
        }
    }

    /**
    * Находит и возвращает контакт с актёром-партнёром или null,
    * если таковой не существует.
    */
    protected final Event findContact(Actor partner) {
        // The search stops at the first null slot, which works because addContact fills the slots
        // in order and recycleContacts clears them.
        for (int i = 0; i < this.contacts.length && this.contacts[i] != null; i++) {
            if (this.contacts[i].actorB == partner || this.contacts[i].actorA == partner) {
                return this.contacts[i];
            }
        }
        return null;
    }

    /**
    * Находит и возвращает контакт с конкретным актёром-партнёром
    * и указанными индексами с обеих сторон или null, если таковой не существует.
    */
    protected final Event findContactWith(int index, Actor partner, int partnerIndex) {
        for (int i = 0; i < this.contacts.length && this.contacts[i] != null; i++) {
            // A contact matches in either orientation, so the indices are checked swapped when the
            // partner is stored as actorA.
            if ((this.contacts[i].actorB == partner
              && this.contacts[i].indexB == partnerIndex
              && this.contacts[i].indexA == index)
             || (this.contacts[i].actorA == partner
             && this.contacts[i].indexA == partnerIndex
              && this.contacts[i].indexB == index)) {
                return this.contacts[i];
            }
        }
        return null;
    }
}
